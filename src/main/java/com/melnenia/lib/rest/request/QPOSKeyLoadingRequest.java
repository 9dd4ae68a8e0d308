/*
 * Requests reader key material by POST and returns it as a Result of
 * PinpadSessionKeyLoadingResult. getValue sends through sendRequest in BaseRequest, then
 * getResponse parses the JSON and lifts out its data. The second constructor lets a subclass reuse
 * this with another endpoint or request type.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;

import com.melnenia.lib.beans.Result;
import com.melnenia.lib.exception.ConnectException;
import com.melnenia.lib.exception.ReaderException;
import com.melnenia.lib.rest.result.PinpadSessionKeyLoadingJResult;
import com.melnenia.lib.rest.result.PinpadSessionKeyLoadingResult;

/**
 * Posts to "reader/gardazoFirmwareSessionKey" to get session key data for the reader. The server
 * error code and message are copied into the Result unchanged.
 */
public class QPOSKeyLoadingRequest extends BaseRequest {

    protected static String METHOD = "reader/gardazoFirmwareSessionKey";

    public QPOSKeyLoadingRequest(Context context) {
        super(context, METHOD, TypeRequest.POST);
    }

    public QPOSKeyLoadingRequest(Context context, String method, TypeRequest type) {
        super(context, method, type);
    }

    @Override
    protected Result<PinpadSessionKeyLoadingResult> getResponse(String jsonText) {
        Result<PinpadSessionKeyLoadingResult> result = new Result<PinpadSessionKeyLoadingResult>();

        // The parsed type is the JResult wrapper, while the entity of the Result is the
        // PinpadSessionKeyLoadingResult held in its data.
        PinpadSessionKeyLoadingJResult jresult = getResult(jsonText, PinpadSessionKeyLoadingJResult.class);

        if (jresult != null) {
            result.setEntity(jresult.getData());
            result.setErrorCode(jresult.getError());
            result.setMessage(jresult.getMessage());
        } else {
            // A null parse sets code -1 and no entity, so callers need to check the code before
            // they use the key data.
            result.setErrorCode(-1);
        }

        return result;
    }

    @Override
    public Result<PinpadSessionKeyLoadingResult> getValue() {
        Result<PinpadSessionKeyLoadingResult> result = new Result<PinpadSessionKeyLoadingResult>();

        try {
            String json = sendRequest();

            result = getResponse(json);

        } catch (ReaderException e) {
            e.printStackTrace();
            // A failure in sendRequest skips parsing. The empty Result made above gets -1 for a
            // ReaderException or 1 for a ConnectException.
            result.setErrorCode(-1);
        } catch (ConnectException e) {
            e.printStackTrace();
            result.setErrorCode(1);
        }

        return result;
    }
}
