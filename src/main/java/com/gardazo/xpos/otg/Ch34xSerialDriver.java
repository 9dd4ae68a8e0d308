package com.gardazo.xpos.otg;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * USB-serial driver for QinHeng CH34x chips.
 */
public class Ch34xSerialDriver implements UsbSerialDriver {

    private final UsbDevice device;

    public Ch34xSerialDriver(UsbDevice device) {
        this.device = device;
    }

    /**
     * @return vendor id to the product ids this driver handles
     */
    public static Map<Integer, int[]> getSupportedDevices() {
        // ProbeTable.addDriver reads this through reflection. Renaming it or giving it parameters
        // makes registration throw.
        Map<Integer, int[]> supportedDevices = new HashMap<Integer, int[]>();
        supportedDevices.put(0x1A86, new int[] { 0x7523, 0x5523 }); // CH340, CH341
        return supportedDevices;
    }
}
