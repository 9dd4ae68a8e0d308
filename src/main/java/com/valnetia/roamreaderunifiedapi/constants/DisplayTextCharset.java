package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Character sets of the reader display (EMV language character sets).
 */
public enum DisplayTextCharset {
    EMVL1,
    EMVL2
}
