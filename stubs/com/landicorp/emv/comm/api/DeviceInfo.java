// Stand-in for the Landi EMV communication SDK (a device): a reader found by a device search.
package com.landicorp.emv.comm.api;

public class DeviceInfo {

    private final CommunicationManagerBase.DeviceCommunicationChannel devChannel;
    private final String name;
    private final String identifier;

    public DeviceInfo(CommunicationManagerBase.DeviceCommunicationChannel devChannel, String name, String identifier) {
        this.devChannel = devChannel;
        this.name = name;
        this.identifier = identifier;
    }

    public CommunicationManagerBase.DeviceCommunicationChannel getDevChannel() {
        return devChannel;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }
}
