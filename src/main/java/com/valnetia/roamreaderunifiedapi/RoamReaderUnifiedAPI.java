package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP350XDeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP750XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.G2XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.RP100xDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.RP170cDeviceManager;

/**
 * Hands out the device manager of a reader type.
 */
public final class RoamReaderUnifiedAPI {

    /**
     * No instances; only the static method is used.
     */
    private RoamReaderUnifiedAPI() {
    }

    /**
     * Returns the shared manager of the type, or null for a type with no manager (G4x).
     */
    public static DeviceManager getDeviceManager(DeviceType deviceType) {
        // Needed because a switch on a null enum throws NullPointerException.
        if (deviceType == null) {
            return null;
        }
        switch (deviceType) {
            case RP750x:
                // Each call returns that manager's shared instance, not a new one.
                return RP750XDeviceManager.getInstance();
            case RP350x:
                return RP350XDeviceManager.getInstance();
            case RP170c:
                return RP170cDeviceManager.getInstance();
            case RP100x:
                return RP100xDeviceManager.getInstance();
            case G2x:
                return G2XDeviceManager.getInstance();
            // Types without a manager, such as G4x, give null, so callers must check the result.
            default:
                return null;
        }
    }
}
