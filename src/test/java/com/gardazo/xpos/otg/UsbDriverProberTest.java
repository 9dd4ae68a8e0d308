/*
 * Checks under Robolectric that the default prober gives a driver only to a device it recognises.
 * Two devices sharing vendor ID 0x1A86 are added to the shadow USB manager, differing only in
 * product ID, 0x7523 against 0x1234. The test expects exactly one driver back, a
 * Ch34xSerialDriver.
 */
package com.gardazo.xpos.otg;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsbDriverProberTest {

    @Test
    public void knownDeviceGetsItsDriverUnknownNone() {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 0x1A86, 0x7523), true);
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x1A86, 0x1234), true);
        List<UsbSerialDriver> drivers = UsbDriverProber.createDefault().findDrivers(usb);
        assertEquals(1, drivers.size());
        assertTrue(drivers.get(0) instanceof Ch34xSerialDriver);
    }

    /**
     * Devices made here differ only in path, vendor ID and product ID; all other arguments are the
     * same.
     */
    private static UsbDevice device(String name, int vendorId, int productId) {
        return new UsbDevice.Builder(name, vendorId, productId, 0xFF, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }
}
