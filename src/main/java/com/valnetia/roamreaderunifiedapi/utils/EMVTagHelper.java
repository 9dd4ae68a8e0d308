package com.valnetia.roamreaderunifiedapi.utils;

/**
 * Decoding of EMV data element values.
 */
public final class EMVTagHelper {

    /**
     * Cryptogram types of Cryptogram Information Data (tag 9F27).
     */
    public enum CryptogramInformationData {
        AAC,
        TC,
        ARQC,
        RFU,
        INVALID
    }

    private EMVTagHelper() {
    }

    /**
     * Reads the cryptogram type from bits 8-7 of the 9F27 value (one byte as hex): 00 AAC, 01 TC,
     * 10 ARQC, 11 RFU. So "80" gives ARQC and "40" TC. Anything but two hex digits gives INVALID.
     */
    public static CryptogramInformationData getCryptogramInformationDataEnum(String cid) {
        // Accepts only one byte, as two characters.
        if (cid == null || cid.length() != 2) {
            return CryptogramInformationData.INVALID;
        }
        int value;
        try {
            value = Integer.parseInt(cid, 16);
        } catch (NumberFormatException e) {
            return CryptogramInformationData.INVALID;
        }
        // Only bits 8-7 decide: any value from 0x80 to 0xBF gives ARQC.
        switch (value & 0xC0) {
            case 0x00:
                return CryptogramInformationData.AAC;
            case 0x40:
                return CryptogramInformationData.TC;
            case 0x80:
                return CryptogramInformationData.ARQC;
            default:
                return CryptogramInformationData.RFU;
        }
    }
}
