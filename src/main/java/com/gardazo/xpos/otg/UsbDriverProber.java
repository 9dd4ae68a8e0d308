/*
 * Maps attached USB devices to serial driver objects by looking up each device's vendor and
 * product id in a ProbeTable and building the matching driver class through reflection.
 * findDrivers walks every device the UsbManager reports and calls probeDriver on each, keeping
 * only the non-null results. createDefault wires in a table holding five driver classes.
 */
package com.gardazo.xpos.otg;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class intended to find UsbSerialDrivers for attached UsbDevice.
 */
public class UsbDriverProber {

    /**
     * Lookup table consulted on every probe; it is supplied once at construction and never
     * replaced.
     */
    private final ProbeTable probeTable;

    public UsbDriverProber(ProbeTable probeTable) {
        this.probeTable = probeTable;
    }

    /**
     * @return a prober with the default probe table
     */
    public static UsbDriverProber createDefault() {
        return new UsbDriverProber( createDefaultProbeTable());
    }

    /**
     * @return a probe table initialized with the default UsbSerialDrivers
     */
    public static ProbeTable createDefaultProbeTable() {
        // A new table is built on each call, and the five driver classes are registered in the
        // order written here.
        ProbeTable probeTable = new ProbeTable();
        probeTable.addDriver(CdcAcmSerialDriver.class);
        probeTable.addDriver(Cp21xxSerialDriver.class);
        probeTable.addDriver(FtdiSerialDriver.class);
        probeTable.addDriver(ProlificSerialDriver.class);
        probeTable.addDriver(Ch34xSerialDriver.class);
        return probeTable;
    }

    public List<UsbSerialDriver> findDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> result = new ArrayList<UsbSerialDriver>();
        // Devices with no registered class are skipped, so an empty device list or a list with no
        // matches gives an empty list, never null.
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDriver(usbDevice);
            if (null != driver) {
                result.add(driver);
            }
        }
        return result;
    }

    public UsbSerialDriver probeDriver(UsbDevice usbDevice) {
        final int vendorId = usbDevice.getVendorId();
        final int productId = usbDevice.getProductId();
        UsbSerialDriver driver = null;
        // Null here means the table has no class for this vendor/product pair, and the method then
        // falls through to return null.
        final Class<? extends UsbSerialDriver> driverClass = probeTable.findDriverClass(vendorId, productId);
        if (null != driverClass) {
            try {
                // getConstructor finds only a public constructor taking exactly one UsbDevice; a
                // driver class without one ends in NoSuchMethodException, which is rethrown
                // unchecked.
                Constructor<? extends UsbSerialDriver> constructor = driverClass.getConstructor(UsbDevice.class);
                driver = constructor.newInstance(usbDevice);
                return driver;
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                // An exception thrown inside the driver's own constructor arrives here wrapped,
                // and is rethrown inside a RuntimeException.
                throw new RuntimeException(e);
            }
        }
        return driver;
    }
}
