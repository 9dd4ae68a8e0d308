package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.Map;

/**
 * Transaction commands. Results arrive as a Parameter map carrying at least Parameter.Command and
 * Parameter.ResponseCode.
 */
public interface TransactionManager {

    /**
     * commandData holds Parameter.Command and the input parameters of that command. The handler
     * may be null when no reply is wanted.
     */
    void sendCommand(Map<Parameter, Object> commandData, DeviceResponseHandler responseHandler);

    /**
     * Sends the hex as given, without the Parameter map of sendCommand.
     */
    void sendRawcommand(String commandHex, DeviceResponseHandler responseHandler);

    /**
     * Acts on the most recent command only.
     */
    void cancelLastCommand();

    /**
     * Stays active until stopWaitingForMagneticCardSwipe is called or a result arrives.
     */
    void waitForMagneticCardSwipe(DeviceResponseHandler responseHandler);

    void stopWaitingForMagneticCardSwipe();
}
