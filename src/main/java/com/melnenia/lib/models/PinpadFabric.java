/*
 * Picks the pinpad implementation from the terminal type set by setTerminalType. The reader and
 * device searcher come back as shared instances, while createRestWrapper builds a new wrapper on
 * each call. Every factory returns null while the type is unset or holds any value other than the
 * two handled ones.
 */
package com.melnenia.lib.models;

import android.content.Context;

import com.melnenia.lib.beans.TerminalType;
import com.melnenia.lib.reader.BasePinpadReader;
import com.melnenia.lib.reader.QPOSReader;
import com.melnenia.lib.reader.RP750xReader;
import com.melnenia.lib.reader.utils.BluetoothDeviceSearcher;
import com.melnenia.lib.reader.utils.RP750xDeviceSearcher;
import com.melnenia.lib.rest.wrapper.PinpadRestWrapperCallback;
import com.melnenia.lib.rest.wrapper.PinpadRestWrapperIntf;
import com.melnenia.lib.rest.wrapper.QPOSRestWrapper;
import com.melnenia.lib.rest.wrapper.RP750xRestWrapper;

public class PinpadFabric {

    private static TerminalType type;

    public static void setTerminalType(TerminalType terminalType) {
        type = terminalType;
    }

    public static BasePinpadReader getReader() {
        if (type == TerminalType.INGENICO_RP750X) {
            return RP750xReader.getInstance();
        } else if (type == TerminalType.GARDAZO_QPOS) {
            return QPOSReader.getInstance();
        } else {
            return null;
        }
    }

    public static BluetoothDeviceSearcher getDeviceSearcher() {
        if (type == TerminalType.INGENICO_RP750X) {
            return RP750xDeviceSearcher.getInstance();
        } else if (type == TerminalType.GARDAZO_QPOS) {
            // The QPOS branch reuses the generic searcher singleton and sets its name prefix to
            // "mpos" on every call before returning it.
            BluetoothDeviceSearcher.getInstance().updateNamePrefix("mpos");

            return BluetoothDeviceSearcher.getInstance();
        } else {
            return null;
        }
    }

    public static PinpadRestWrapperIntf createRestWrapper(Context context, String login, String password, PinpadRestWrapperCallback callback) {
        if (type == TerminalType.INGENICO_RP750X) {
            return new RP750xRestWrapper(context, login, password, callback);
        } else if (type == TerminalType.GARDAZO_QPOS) {
            return new QPOSRestWrapper(context, login, password, callback);
        } else {
            return null;
        }
    }
}
