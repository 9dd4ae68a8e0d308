// Stand-in for the Landi EMV communication SDK (a device): the link to a reader over Bluetooth or
// the audio jack. Over Bluetooth an RP750x pin pad answers (BluetoothPinPad), on the audio jack the
// reader plugged in (AudioJackManager). Here no reader is attached: opening fails, exchanges and
// downloads report "no device" through their callbacks, and a search finds nothing.
package com.landicorp.emv.comm.api;

import android.content.Context;

import java.util.List;

public abstract class CommunicationManagerBase {

    /** Error number for "no device", see ErrorCode.getEnum(int). */
    protected static final int ERROR_NO_DEVICE = -1;
    /** DownloadCallback code for "device not open". */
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

    protected CommunicationCallBack callback = null;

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
     * Reports at once that the search is complete, having found nothing.
     */
    public static void searchDevices(DeviceSearchListener listener, boolean bluetooth, boolean audioJack,
                                     long timeoutMillis, Context context) {
        listener.discoverComplete();
    }

    public boolean isConnected() {
        return false;
    }

    /**
     * Returns 0 on success; -1 here, as no device answers.
     */
    public int openDevice(String identifier, CommunicationCallBack callback) {
        this.callback = callback;
        return -1;
    }

    public void closeDevice() {
        callback = null;
    }

    /**
     * Returns 0 when the exchange was accepted; the outcome comes through the callback.
     */
    public int exchangeData(List<Byte> data, int timeoutMillis, CommunicationCallBack callback) {
        this.callback = callback;
        callback.onError(ERROR_NO_DEVICE, "No device detected");
        return 0;
    }

    /**
     * Nothing is pending without a device.
     */
    public void cancelExchange() {
    }

    public void downLoad(String filePath, DownloadCallback downloadCallback) {
        downloadCallback.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
    }
}
