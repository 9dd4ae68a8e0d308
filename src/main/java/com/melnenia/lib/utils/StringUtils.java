package com.melnenia.lib.utils;

import android.content.Context;

import java.util.Locale;

public class StringUtils {

    /**
     * Строковый ресурс по имени (в пакете приложения); null, если такого ресурса нет.
     */
    public static String getResourseString(Context context, String resName) {
        int id = context.getResources().getIdentifier(resName, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : null;
    }

    /**
     * Десятичная запись, дополненная слева нулями до width знаков, например fromInt(42, 8) = "00000042".
     */
    public static String fromInt(int value, int width) {
        return String.format(Locale.US, "%0" + width + "d", value);
    }
}
