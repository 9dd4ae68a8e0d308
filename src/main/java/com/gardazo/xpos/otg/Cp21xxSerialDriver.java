package com.gardazo.xpos.otg;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * USB-serial driver for Silicon Labs CP21xx chips.
 */
public class Cp21xxSerialDriver implements UsbSerialDriver {

    private final UsbDevice device;

    public Cp21xxSerialDriver(UsbDevice device) {
        this.device = device;
    }

    /**
     * @return vendor id to the product ids this driver handles
     */
    public static Map<Integer, int[]> getSupportedDevices() {
        // Product ids that share one vendor go in one array. A second put with the same vendor key
        // would replace the first.
        Map<Integer, int[]> supportedDevices = new HashMap<Integer, int[]>();
        supportedDevices.put(0x10C4, new int[] { 0xEA60, 0xEA70, 0xEA71 }); // CP2102, CP2105, CP2108
        return supportedDevices;
    }
}
