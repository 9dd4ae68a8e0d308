package com.melnenia.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.util.TimeZone;
import java.util.UUID;

public class Utils {

    public static UUID createUUID() {
        return UUID.randomUUID();
    }

    /**
     * Текущее смещение часового пояса устройства от UTC в минутах (с учетом летнего времени).
     */
    public static int getOffsetTimeZone() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    /**
     * Описание устройства и ОС, например "samsung SM-G930F, Android 8.0.0".
     */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }

    /**
     * Идентификатор устройства, доступный без контекста и разрешений (серийный номер сборки).
     */
    @SuppressWarnings("deprecation")
    public static String getImei() {
        return Build.SERIAL;
    }

    /**
     * Можно ли показать диалог в этом контексте: для Activity - пока она не закрывается.
     */
    public static boolean isContextAvailable(Context context) {
        if (context == null)
            return false;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }
}
