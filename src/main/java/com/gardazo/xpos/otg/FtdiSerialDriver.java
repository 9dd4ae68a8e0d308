package com.gardazo.xpos.otg;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * USB-serial driver for FTDI chips.
 */
public class FtdiSerialDriver implements UsbSerialDriver {

    private final UsbDevice device;

    public FtdiSerialDriver(UsbDevice device) {
        this.device = device;
    }

    /**
     * @return vendor id to the product ids this driver handles
     */
    public static Map<Integer, int[]> getSupportedDevices() {
        // A pair also listed by another driver goes to whichever driver is added to ProbeTable
        // last.
        Map<Integer, int[]> supportedDevices = new HashMap<Integer, int[]>();
        supportedDevices.put(0x0403, new int[] { 0x6001, 0x6010, 0x6011, 0x6014, 0x6015 }); // FT232R, FT2232, FT4232, FT232H, FT-X
        return supportedDevices;
    }
}
