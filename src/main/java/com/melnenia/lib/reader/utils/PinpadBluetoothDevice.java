/*
 * Holds a Bluetooth MAC address and name and stores them in the default SharedPreferences, one
 * pair for each TerminalType. Keys are built by appending the enum constant's name to a fixed
 * prefix, so each terminal type keeps its own saved device. save writes the pair, getDevice reads
 * it back, and clear removes both keys.
 */
package com.melnenia.lib.reader.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melnenia.lib.beans.TerminalType;

public class PinpadBluetoothDevice {
    private static final String PREF_KEY_MAC = "PREF_KEY_PINPAD_BLUETOOTH_MAC_";

    private static final String PREF_KEY_NAME = "PREF_KEY_PINPAD_BLUETOOTH_NAME_";

    public String mac;
    public String name;

    /**
     * getName can return null, in which case the name field is null.
     */
    public PinpadBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this(bluetoothDevice.getAddress(), bluetoothDevice.getName());
    }

    public PinpadBluetoothDevice(String mac, String name) {
        super();
        this.mac = mac;
        this.name = name;
    }

    public void save(Context context, TerminalType type) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PREF_KEY_MAC + type.name(), this.mac);
        editor.putString(PREF_KEY_NAME + type.name(), this.name);
        // commit writes synchronously; its boolean result is ignored here.
        editor.commit();
    }

    /**
     * A stored MAC alone decides whether a device comes back: with no MAC the result is null, and
     * a missing name reads as "".
     */
    public static PinpadBluetoothDevice getDevice(Context context, TerminalType type) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String mac = sp.getString(PREF_KEY_MAC + type.name(), null);
        if (mac != null) {
            String name = sp.getString(PREF_KEY_NAME + type.name(), "");
            return new PinpadBluetoothDevice(mac, name);
        } else {
            return null;
        }
    }

    public static void clear(Context context, TerminalType type) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(PREF_KEY_MAC + type.name());
        editor.remove(PREF_KEY_NAME + type.name());
        editor.commit();
    }
}
