package com.gardazo.xpos.otg;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * USB-serial driver for CDC ACM devices (virtual COM port).
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    private final UsbDevice device;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    /**
     * @return vendor id to the product ids this driver handles
     */
    public static Map<Integer, int[]> getSupportedDevices() {
        // ProbeTable.addDriver finds this method by reflection under this exact name, so it must
        // stay public, static and without parameters. Each call returns a new map.
        Map<Integer, int[]> supportedDevices = new HashMap<Integer, int[]>();
        supportedDevices.put(0x0483, new int[] { 0x5740 }); // STMicroelectronics virtual COM port
        supportedDevices.put(0x2341, new int[] { 0x0001, 0x0010, 0x0043 }); // Arduino
        return supportedDevices;
    }
}
