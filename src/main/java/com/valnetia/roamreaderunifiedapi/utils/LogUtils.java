package com.valnetia.roamreaderunifiedapi.utils;

import android.util.Log;

/**
 * Debug logging of the reader library. Replies can hold card data, so nothing is written unless
 * debug logging is switched on for the "RoamReader" tag (adb shell setprop log.tag.RoamReader DEBUG).
 */
public final class LogUtils {

    private static final String ENABLE_TAG = "RoamReader";

    private LogUtils() {
    }

    public static boolean isEnabled() {
        // Checked on every call, so changing the property needs no restart. The tag must stay at
        // 23 characters or fewer, or older Android versions throw from isLoggable.
        return Log.isLoggable(ENABLE_TAG, Log.DEBUG);
    }

    public static void write(String tag, String message) {
        if (isEnabled()) {
            // String.valueOf makes a null message log as "null" instead of failing.
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void write(String tag, Throwable throwable) {
        if (isEnabled()) {
            Log.w(tag, throwable);
        }
    }

    /**
     * Logs any other value, such as a reply map, through its toString().
     */
    public static void write(String tag, Object value) {
        // Overloads are chosen by static type: a Throwable passed as Object is logged here through
        // toString(), without its stack trace.
        write(tag, String.valueOf(value));
    }
}
