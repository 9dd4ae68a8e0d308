package com.gardazo.xpos.otg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps (vendor id, product id) pairs to UsbSerialDriver classes.
 */
public class ProbeTable {

    private final Map<Long, Class<? extends UsbSerialDriver>> probeTable =
            new HashMap<Long, Class<? extends UsbSerialDriver>>();

    /**
     * Registers every id pair returned by the driver's static getSupportedDevices().
     */
    @SuppressWarnings("unchecked")
    public ProbeTable addDriver(Class<? extends UsbSerialDriver> driverClass) {
        final Map<Integer, int[]> devices;
        try {
            // getMethod sees only public methods, and invoke with a null target works only for a
            // static one. Every failure is rethrown unchecked.
            Method method = driverClass.getMethod("getSupportedDevices");
            devices = (Map<Integer, int[]>) method.invoke(null);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        for (Map.Entry<Integer, int[]> entry : devices.entrySet()) {
            for (int productId : entry.getValue()) {
                // An already registered pair is overwritten, so the driver added last wins.
                probeTable.put(key(entry.getKey(), productId), driverClass);
            }
        }
        return this;
    }

    /**
     * @return the driver class for the pair, or null when none is registered
     */
    public Class<? extends UsbSerialDriver> findDriverClass(int vendorId, int productId) {
        return probeTable.get(key(vendorId, productId));
    }

    private static Long key(int vendorId, int productId) {
        // The vendor id goes in bits 16 to 31 and the product id in bits 0 to 15; for example,
        // 0x1234 and 0x5678 give 0x12345678. Higher bits are dropped, so ids that differ only
        // there share a key.
        return ((long) (vendorId & 0xFFFF) << 16) | (productId & 0xFFFF);
    }
}
