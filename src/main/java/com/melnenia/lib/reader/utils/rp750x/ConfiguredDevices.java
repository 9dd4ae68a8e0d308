package com.melnenia.lib.reader.utils.rp750x;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Serial numbers of the terminals already loaded with the AIDs, CA public keys and DOLs of
 * RP750xHelper.
 */
public final class ConfiguredDevices {
    private static final String PREF_KEY_DEVICES = "PREF_KEY_RP750X_CONFIGURED_DEVICES";
    private static final String PREF_KEY_CONFIG_VERSION = "PREF_KEY_RP750X_CONFIG_VERSION";

    /**
     * Raise this when the AID, CA key or DOL lists in RP750xHelper change, so every terminal is
     * configured again on its next start.
     */
    private static final int CONFIG_VERSION = 1;

    /**
     * Call this before get(). A stored version other than CONFIG_VERSION, including none (read as
     * 0), drops the whole list. The new version is written in the same commit.
     */
    public static void checkForceClear(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp.getInt(PREF_KEY_CONFIG_VERSION, 0) != CONFIG_VERSION) {
            sp.edit().remove(PREF_KEY_DEVICES).putInt(PREF_KEY_CONFIG_VERSION, CONFIG_VERSION).commit();
        }
    }

    /**
     * Returns a modifiable copy; changes are kept only after put().
     */
    public static Set<String> get(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The set returned by getStringSet must not be modified, hence the copy. A missing key
        // yields an empty set.
        return new HashSet<String>(sp.getStringSet(PREF_KEY_DEVICES, new HashSet<String>()));
    }

    public static void put(Context context, Set<String> devices) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The set is copied so that later changes by the caller do not alias what is stored.
        // commit() writes synchronously.
        sp.edit().putStringSet(PREF_KEY_DEVICES, new HashSet<String>(devices)).commit();
    }

    public static void clearDevice(Context context, String serial) {
        Set<String> devices = get(context);
        // The preferences are written only when the serial was actually present.
        if (devices.remove(serial)) {
            put(context, devices);
        }
    }
}
