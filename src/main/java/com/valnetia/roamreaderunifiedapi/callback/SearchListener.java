package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * Receives the devices found by DeviceManager.searchDevices.
 */
public interface SearchListener {

    /**
     * Receives one reader found by the search.
     */
    void onDeviceDiscovered(Device device);

    /**
     * Marks the end of the search that the discovered devices belong to.
     */
    void onDiscoveryComplete();
}
