package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Display languages, by their ISO 639-1 code.
 */
public enum LanguageCode {
    ENGLISH("en");

    private final String isoCode;

    LanguageCode(String isoCode) {
        this.isoCode = isoCode;
    }

    /**
     * The ISO 639 code as hex of its ASCII characters, so "en" gives "656E".
     */
    public String getISO689CodeInHex() {
        StringBuilder hex = new StringBuilder();
        // Two hex digits per char hold only for codes up to 0xFF; a wider char would give more
        // digits and break the length.
        for (char c : isoCode.toCharArray()) {
            hex.append(String.format("%02X", (int) c));
        }
        return hex.toString();
    }
}
