package com.melnenia.lib.utils.encrypt;

/**
 * Кодирование в Base64 (стандартный алфавит, с выравниванием '=', без переносов строк).
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
