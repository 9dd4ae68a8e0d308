package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Connection state of the reader. An error is reported as onDisconnected followed by onError.
 */
public interface DeviceStatusHandler {

    void onConnected();

    /**
     * Also called on an error, just before onError, so it does not mean the user disconnected.
     */
    void onDisconnected();

    void onError(String message);
}
