/*
 * Runs Android Bluetooth discovery and keeps a list of found devices whose trimmed names start
 * with an optional, case-insensitive prefix. After each change to the list it notifies one
 * listener. The shared instance is set up through updateContextAndIntf and updateNamePrefix, and
 * these calls must come before start, because start registers the receiver on the stored context.
 * The receiver adds a device when it is found, replaces the entry with the same address when a
 * name changes, and starts discovery again each time it finishes, so scanning goes on until stop.
 * stop cancels discovery, empties the list and unregisters the receiver.
 */
package com.melnenia.lib.reader.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDeviceSearcher {

    /**
     * Created eagerly; the constructor is protected, so subclasses such as the bonded-device
     * searcher hold their own separate instance.
     */
    private static final BluetoothDeviceSearcher instance = new BluetoothDeviceSearcher();

    protected Context context;
    protected BluetoothDeviceSearcherIntf intf;

    protected String prefix;

    /**
     * Keeps start from registering the receiver twice, and keeps stop from unregistering a
     * receiver that start never registered.
     */
    private boolean started = false;

    public static BluetoothDeviceSearcher getInstance() {
        return instance;
    }

    public void updateContextAndIntf(Context context, BluetoothDeviceSearcherIntf intf) {
        this.context = context;
        this.intf = intf;
    }

    protected BluetoothDeviceSearcher() {
    }

    public void updateNamePrefix(String prefix) {
        this.prefix = prefix;
    }

    // Member fields
    protected BluetoothAdapter mBtAdapter;
    /**
     * start and stop each replace this field with a new list, so a list got from getDevices before
     * either call no longer receives updates afterwards.
     */
    protected List<BluetoothDevice> devices;

    {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        devices = new ArrayList<BluetoothDevice>();
    }

    public List<BluetoothDevice> getDevices() {
        return devices;
    }

    public void start() {
        if (!started) {
            started = true;
            // Register for broadcasts when a device is discovered
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            // One receiver is registered under three filters; the single unregisterReceiver call
            // in stop removes all three registrations.
            context.registerReceiver(mReceiver, filter);

            // Register for broadcasts when discovery has finished
            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(mReceiver, filter);

            filter = new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED);
            context.registerReceiver(mReceiver, filter);

            // Each start begins with an empty list, so devices from an earlier session are not
            // carried over.
            devices = new ArrayList<BluetoothDevice>();

            restart();
        }
    }

    public void stop() {
        // Make sure we're not doing discovery anymore
        mBtAdapter.cancelDiscovery();

        if (started) {
            devices = new ArrayList<BluetoothDevice>();

            // Unregister broadcast receivers
            try {
                // Android throws IllegalArgumentException for a receiver that is not registered;
                // the catch keeps stop from failing in that case.
                context.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                // already unregistered
            }
            started = false;
        }
    }

    /**
     * Called after every add or replace in the list; if no listener is set, nothing happens.
     */
    protected void raise() {
        if (intf != null) {
            intf.update();
        }
    }

    /**
     * Cancels any discovery that is running before requesting a new one, so each call starts a
     * fresh discovery cycle.
     */
    private void restart() {
        // If we're already discovering, stop it
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        mBtAdapter.startDiscovery();
    }

    /**
     * An empty or null prefix accepts every name. Otherwise the name's first prefix.length()
     * characters are compared ignoring case: with prefix "rp", "RP750" passes, while "r" fails on
     * length. When a prefix is set, name must not be null.
     */
    protected boolean prefixPredicate(String name) {
        return TextUtils.isEmpty(prefix)
                || (name.length() >= prefix.length() && name.substring(0, prefix.length()).equalsIgnoreCase(prefix));
    }

    /**
     * Ignores devices with a null address, or with a name that is null, blank, or fails the prefix
     * test once trimmed. With replace false, only addresses not yet listed are appended. With
     * replace true, only a listed address is swapped; an unlisted one is never added.
     */
    private void addDevice(BluetoothDevice device, boolean replace) {
        if (device != null && device.getAddress() != null && device.getName() != null
                && device.getName().trim().length() > 0 && prefixPredicate(device.getName().trim())) {
            for (int i = 0; i < devices.size(); i++) {
                BluetoothDevice d = devices.get(i);
                if (d.getAddress().equals(device.getAddress())) {
                    if (replace) {
                        // Inserting at i and then removing i+1 swaps the entry in place and keeps
                        // the order: [A,B] with B' at 1 becomes [A,B',B], then [A,B'].
                        devices.add(i, device);
                        devices.remove(i + 1);
                        raise();
                    }
                    return;
                }
            }

            // A name change for an unlisted address ends here with no effect, so a device first
            // found without a usable name stays out of the list.
            if (!replace) {
                devices.add(device);
                raise();
            }
        }
    }

    // The BroadcastReceiver that listens for discovered devices and name
    // changes, and restarts discovery when it has finished
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This can be null for the discovery-finished broadcast; addDevice checks for null,
            // and restart does not use the value.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                addDevice(device, false);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Starts the next discovery cycle, so scanning runs until stop unregisters this
                // receiver.
                restart();
            } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                addDevice(device, true);
            }
        }
    };

    /**
     * update carries no data; the listener reads the current list through getDevices.
     */
    public static interface BluetoothDeviceSearcherIntf {

        public void update();
    }
}
