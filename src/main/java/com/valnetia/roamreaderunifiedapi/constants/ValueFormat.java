package com.valnetia.roamreaderunifiedapi.constants;

/**
 * EMV data element formats: a, an, ans, b, n and cn.
 */
public enum ValueFormat {
    ALPHABETIC,
    ALPHANUMERIC,
    ALPHANUMERIC_SPECIALCHARACTERS,
    BINARY,
    NUMERIC,
    /**
     * Compressed numeric pads with hex F on the right; NUMERIC pads with zeros on the left.
     */
    COMPRESSED_NUMERIC
}
