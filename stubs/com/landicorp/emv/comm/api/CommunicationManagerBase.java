// Stand-in for the Landi EMV communication SDK (a device): the link to a reader over Bluetooth or
// the audio jack. Over Bluetooth an RP750x pin pad answers (BluetoothPinPad), on the audio jack the
// reader plugged in (AudioJackManager). A search reports the reader at the audio jack when one is
// plugged in and asked for, then, when Bluetooth is asked for and on, runs the adapter's discovery
// and reports each device it finds; it is complete when the discovery finishes or the timeout passes.
package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;

public abstract class CommunicationManagerBase {

    /** Error number for "no device", see ErrorCode.getEnum(int). */
    protected static final int ERROR_NO_DEVICE = -1;
    /** DownloadCallback codes: "file path wrong", "device not open". */
    protected static final int DOWNLOAD_ERROR_FILEPATH_WRONG = -4;
    protected static final int DOWNLOAD_ERROR_DEVICE_NOT_OPEN = -6;

    public enum DeviceCommunicationChannel {
        AUDIOJACK,
        BLUETOOTH
    }

    public interface DeviceSearchListener {
        void discoverOneDevice(DeviceInfo deviceInfo);

        void discoverComplete();
    }

    private static CommunicationManagerBase bluetoothManager = null;

    protected CommunicationManagerBase() {
    }

    public static String getLibVersion() {
        return "stand-in";
    }

    public static CommunicationManagerBase getInstance(DeviceCommunicationChannel channel, Context context) {
        if (channel == DeviceCommunicationChannel.AUDIOJACK) {
            return AudioJackManager.getInstance(context);
        }
        if (bluetoothManager == null) {
            bluetoothManager = new BluetoothPinPad();
        }
        return bluetoothManager;
    }

    /**
     * Events reach the listener on the main looper.
     */
    public static void searchDevices(final DeviceSearchListener listener, boolean bluetooth, boolean audioJack,
                                     long timeoutMillis, final Context context) {
        final Handler main = new Handler(Looper.getMainLooper());
        AudioJackManager jack = AudioJackManager.getInstance(context);
        if (audioJack && jack.plugged()) {
            final DeviceInfo reader = new DeviceInfo(DeviceCommunicationChannel.AUDIOJACK, jack.reader(), "Audio Jack");
            main.post(() -> listener.discoverOneDevice(reader));
        }
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetooth || adapter == null || !adapter.isEnabled()) {
            main.post(listener::discoverComplete);
            return;
        }
        final BroadcastReceiver discovery = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    listener.discoverOneDevice(new DeviceInfo(DeviceCommunicationChannel.BLUETOOTH, d.getName(), d.getAddress()));
                } else { // the discovery has finished, or its time is up
                    main.removeCallbacksAndMessages(this);
                    context.unregisterReceiver(this);
                    adapter.cancelDiscovery();
                    listener.discoverComplete();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(discovery, filter);
        adapter.startDiscovery();
        main.postAtTime(() -> discovery.onReceive(context, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)),
                discovery, SystemClock.uptimeMillis() + timeoutMillis);
    }

    public abstract boolean isConnected();

    /**
     * Returns 0 on success.
     */
    public abstract int openDevice(String identifier, CommunicationCallBack callback);

    public abstract void closeDevice();

    /**
     * Returns 0 when the exchange was accepted; the outcome comes through the callback.
     */
    public abstract int exchangeData(List<Byte> data, int timeoutMillis, CommunicationCallBack callback);

    public abstract void cancelExchange();

    public abstract void downLoad(String filePath, DownloadCallback downloadCallback);
}
