package com.valnetia.roamreaderunifiedapi.utils;

/**
 * Hex and byte conversions for reader replies.
 */
public final class HexUtils {

    private HexUtils() {
    }

    /**
     * Reads the bytes as an unsigned big-endian number: {0x01, 0x02} gives 258. Only the last four
     * bytes count; null or empty gives 0.
     */
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        if (bytes != null) {
            for (byte b : bytes) {
                // Earlier bytes are shifted out past four: {1, 2, 3, 4, 5} gives 0x02030405. Four
                // bytes with the first at 0x80 or above give a negative int, such as {0xFF, 0, 0,
                // 0} giving -16777216.
                value = (value << 8) | (b & 0xFF);
            }
        }
        return value;
    }

    /**
     * "0AFF" gives {0x0A, (byte) 0xFF}; case is ignored and null gives an empty array. Odd length
     * or a non-hex character throws IllegalArgumentException.
     */
    public static byte[] convertHexToByteArray(String hex) {
        if (hex == null) {
            // "" also gives an empty array, through the loop running zero times.
            return new byte[0];
        }
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd hex length: " + hex.length());
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not hex at " + (2 * i));
            }
            // "AF" gives 0xAF, stored as the signed byte -81.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
