package com.melnenia.lib.reader.utils.rp750x;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * KCV of the session key loaded into each terminal, keyed by terminal serial number. Shared by
 * the RP750x and QPOS readers.
 */
public final class KCVDevices {
    /**
     * Each terminal has its own key: this prefix plus the serial number.
     */
    private static final String PREF_KEY_KCV = "PREF_KEY_PINPAD_KCV_";

    /**
     * Returns null when no session key has been loaded into this terminal.
     */
    public static String get(Context context, String serial) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(PREF_KEY_KCV + serial, null);
    }

    public static void put(Context context, String serial, String kcv) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The value is written synchronously with commit(), so a following get() sees it.
        sp.edit().putString(PREF_KEY_KCV + serial, kcv).commit();
    }
}
