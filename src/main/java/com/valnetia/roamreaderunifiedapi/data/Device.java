/*
 * Holds one reader's model, link type, name and identifier, all fixed when it is built; the model
 * has no getter and shows only in toString.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

/**
 * A reader that can be activated. The identifier is the Bluetooth MAC address, or "Audio Jack".
 */
public class Device {

    private final DeviceType type;
    private final CommunicationType connectionType;
    private final String name;
    private final String identifier;

    public Device(DeviceType type, CommunicationType connectionType, String name, String identifier) {
        this.type = type;
        this.connectionType = connectionType;
        this.name = name;
        this.identifier = identifier;
    }

    public CommunicationType getConnectionType() {
        return connectionType;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String toString() {
        // Joins the four values with colons in declaration order, so a Bluetooth RP750x prints as
        // Device:RP750x:Bluetooth:name:identifier.
        return "Device:" + type + ":" + connectionType + ":" + name + ":" + identifier;
    }
}
