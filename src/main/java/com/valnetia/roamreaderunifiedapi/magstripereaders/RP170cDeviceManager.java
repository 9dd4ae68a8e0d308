/*
 * Lazily created singleton that adapts a contactless Landi reader on the audio jack to the unified
 * device and transaction interfaces. initialize stores the application context and status handler,
 * raises the volume, obtains the audio-jack communication manager and registers a headset-plug /
 * audio-becoming-noisy receiver. release closes the device and removes that receiver. Display and
 * keypad controls are not offered, and device search reports one fixed audio-jack entry.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.emvreaders.ContactlessLandiReader;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

public final class RP170cDeviceManager extends ContactlessLandiReader implements DeviceManager, TransactionManager {

    private static DeviceManager instance = null;

    private RP170cDeviceManager() {
        LogUtils.write("RP170cDeviceManager", "RP170c API version::" + CommunicationManagerBase.getLibVersion());
    }

    public static DeviceManager getInstance() {
        // Only the first call constructs the object and logs the library version. Every later call
        // returns the same object and its state.
        if (instance == null) {
            instance = new RP170cDeviceManager();
        }
        return instance;
    }

    @Override
    public DisplayControl getDisplayControl() {
        return null;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return null;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP170c;
    }

    @Override
    public boolean initialize(Context ctx, DeviceStatusHandler statusHandler) {
        LogUtils.write("RP170XDeviceManager", "initialize");
        // Here the context is replaced before the check below, so any earlier registration is
        // removed through the new application context, not the one saved by the previous call.
        context = ctx.getApplicationContext();
        this.currentDeviceStatusHandler = statusHandler;
        if (context != null && isRegisteredForHeadsetPlugStateUpdates) {
            context.unregisterReceiver(mHeadsetPlugStateReceiver);
        }

        this.raiseVolume();
        // This takes the manager from the emv.comm.api AudioJackManager through getInstance, after
        // raiseVolume has run.
        mCommManager = AudioJackManager.getInstance(context);

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        iFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        context.registerReceiver(mHeadsetPlugStateReceiver, iFilter);
        isRegisteredForHeadsetPlugStateUpdates = true;
        // Always returns true once registration succeeds. Any failure in these steps is thrown,
        // not reported.
        isInitialized = true;

        return true;
    }

    @Override
    public boolean release() {
        // Stays false unless the whole try block finishes. A failed close or unregister therefore
        // makes release return false, and the registration and initialized flags keep their
        // earlier values.
        boolean result = false;
        LogUtils.write("RP170XDeviceManager", "release");

        try {
            // The close task gets no response handler, so its outcome is not reported back to the
            // caller.
            startCloseDeviceTask(null);
            if (isRegisteredForHeadsetPlugStateUpdates) {
                context.unregisterReceiver(mHeadsetPlugStateReceiver);
            }

            isRegisteredForHeadsetPlugStateUpdates = false;
            isInitialized = false;
            result = true;
        } catch (Exception e) {
            LogUtils.write("RP170XDeviceManager", e.getMessage());
        }

        return result;
    }

    @Override
    public void searchDevices(Context context, SearchListener searchListener) {
        // No scan is done and the context parameter is unused. The listener gets one fixed Device,
        // then completion, both synchronously.
        Device device = new Device(getType(), CommunicationType.AudioJack, "RP170c", "Audio Jack");
        searchListener.onDeviceDiscovered(device);
        searchListener.onDiscoveryComplete();
    }

}
