/*
 * Lists devices that are already paired instead of running discovery. start only notifies the
 * listener and stop does nothing. getDevices queries the adapter's bonded set on every call,
 * filtered by the fixed name prefix "rp", so the result is a new list each time.
 */
package com.melnenia.lib.reader.utils;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RP750xDeviceSearcher extends BluetoothDeviceSearcher {

    private static final RP750xDeviceSearcher instance = new RP750xDeviceSearcher();

    public static RP750xDeviceSearcher getInstance() {
        return instance;
    }

    @Override
    public void start() {
        // The listener is expected to call getDevices, which is where the work happens.
        raise();
    }

    @Override
    public void stop() {
        // Nothing to do

    }

    @Override
    public List<BluetoothDevice> getDevices() {
        return getBondedDevices();
    }

    private List<BluetoothDevice> getBondedDevices() {
        // Sets the prefix on every call, so any value passed to updateNamePrefix on this instance
        // is overwritten.
        super.updateNamePrefix("rp");
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
        for (BluetoothDevice bt : pairedDevices) {
            if(bt.getAddress() != null && bt.getName() != null && prefixPredicate(bt.getName().trim())) {
                list.add(bt);
            }
        }
        return list;
    }
}
