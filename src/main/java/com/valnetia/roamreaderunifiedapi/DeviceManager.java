package com.valnetia.roamreaderunifiedapi;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import java.util.List;

/**
 * Entry point for one reader type: connection lifecycle, device discovery and access to the
 * configuration and transaction managers of the reader.
 */
public interface DeviceManager {

    /**
     * Connects to the activated device. Connection changes are reported to the status handler,
     * which may be null.
     */
    boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler);

    /**
     * Counterpart of initialize.
     */
    boolean release();

    DeviceType getType();

    /**
     * Found devices are reported to searchListener. cancelSearch stops a running search.
     */
    void searchDevices(Context context, SearchListener searchListener);

    void cancelSearch();

    List<Device> getAvailableDevices();

    boolean isReady();

    /**
     * isReady gives a yes or no; this gives the full DeviceStatus.
     */
    DeviceStatus getStatus();

    /**
     * getDisplayControl and getKeypadControl on it return null on readers without a display or
     * keypad.
     */
    ConfigurationManager getConfigurationManager();

    TransactionManager getTransactionManager();
}
