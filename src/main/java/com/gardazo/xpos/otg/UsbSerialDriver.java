package com.gardazo.xpos.otg;

/**
 * A USB-serial driver for one attached UsbDevice in OTG mode. Each implementation declares a public
 * constructor taking the UsbDevice and a static {@code Map<Integer, int[]> getSupportedDevices()}
 * (vendor id to product ids), which ProbeTable reads.
 */
public interface UsbSerialDriver {
}
