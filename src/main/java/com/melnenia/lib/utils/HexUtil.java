/*
 * Converts hex strings to byte arrays and back.
 */
package com.melnenia.lib.utils;

import java.util.Locale;

public class HexUtil {

    /**
     * "0A1b" -> {0x0A, 0x1B}; регистр не важен, длина должна быть четной.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        if (len % 2 != 0)
            throw new IllegalArgumentException("Odd hex length: " + len);
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Character.digit returns -1 for a non-hex character, and the check below turns that
            // into an exception.
            int hi = Character.digit(s.charAt(i), 16);
            int lo = Character.digit(s.charAt(i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new IllegalArgumentException("Not a hex string: " + s);
            // For "1b", hi is 1 and lo is 11, so (1 << 4) | 11 = 27 = 0x1B; the cast stores values
            // above 0x7F as negative bytes.
            data[i / 2] = (byte) ((hi << 4) | lo);
        }
        return data;
    }

    /**
     * Заглавные hex-цифры без разделителей.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as "FF" rather
        // than a sign-extended value.
        for (byte b : bytes)
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        return sb.toString();
    }
}
