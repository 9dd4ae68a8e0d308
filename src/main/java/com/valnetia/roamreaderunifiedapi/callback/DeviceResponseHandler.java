package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import java.util.Map;

/**
 * Receives the result of one command, and progress messages while it runs.
 */
public interface DeviceResponseHandler {

    /**
     * The map holds at least Parameter.Command and Parameter.ResponseCode; errors add
     * Parameter.ErrorCode.
     */
    void onResponse(Map<Parameter, Object> data);

    /**
     * Called while the command runs, before onResponse gives the result. It may be called several
     * times.
     */
    void onProgress(ProgressMessage message, String additionalMessage);
}
