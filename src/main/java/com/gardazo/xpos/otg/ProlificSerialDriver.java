package com.gardazo.xpos.otg;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * USB-serial driver for Prolific PL2303 chips.
 */
public class ProlificSerialDriver implements UsbSerialDriver {

    private final UsbDevice device;

    public ProlificSerialDriver(UsbDevice device) {
        this.device = device;
    }

    /**
     * @return vendor id to the product ids this driver handles
     */
    public static Map<Integer, int[]> getSupportedDevices() {
        // This is called by reflection from ProbeTable.addDriver without any instance, so it
        // cannot depend on a device.
        Map<Integer, int[]> supportedDevices = new HashMap<Integer, int[]>();
        supportedDevices.put(0x067B, new int[] { 0x2303 }); // PL2303
        return supportedDevices;
    }
}
