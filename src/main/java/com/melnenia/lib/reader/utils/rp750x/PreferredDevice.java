package com.melnenia.lib.reader.utils.rp750x;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * The RP750x terminal chosen by older versions, before PinpadBluetoothDevice kept the choice per
 * terminal type. Read once by the migration and then removed.
 */
public final class PreferredDevice {
    private static final String PREF_KEY_IDENTIFIER = "PREF_KEY_RP750X_PREFERRED_DEVICE_IDENTIFIER";
    private static final String PREF_KEY_NAME = "PREF_KEY_RP750X_PREFERRED_DEVICE_NAME";

    /**
     * Returns null when nothing is stored. The identifier is the Bluetooth MAC.
     */
    public static Device get(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String identifier = sp.getString(PREF_KEY_IDENTIFIER, null);
        // Only the identifier decides whether a device is stored.
        if (identifier == null) {
            return null;
        }
        // When no name was stored, the name is "".
        return new Device(DeviceType.RP750x, CommunicationType.Bluetooth, sp.getString(PREF_KEY_NAME, ""), identifier);
    }

    public static void remove(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Both keys are removed in one commit, so get() returns null from then on.
        sp.edit().remove(PREF_KEY_IDENTIFIER).remove(PREF_KEY_NAME).commit();
    }
}
