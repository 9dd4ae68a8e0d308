package com.melnenia.lib.utils;

public class FormatUtils {

    /**
     * true только для непустой строки из одних цифр; null и "" дают false.
     */
    public static boolean isNumeric(String s) {
        // Without UNICODE_CHARACTER_CLASS, \d matches only ASCII 0-9, and matches() tests the
        // whole string.
        return s != null && s.matches("\\d+");
    }
}
