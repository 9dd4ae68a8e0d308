/*
 * Fetches the extended payment list with a GET on "payment/listEx". getValue sends the request
 * through BaseRequest, then getResponse turns the JSON into a Result of PaymentsExJResult by
 * copying the data, error code and message.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;

import com.melnenia.lib.beans.Result;
import com.melnenia.lib.exception.ConnectException;
import com.melnenia.lib.exception.ReaderException;
import com.melnenia.lib.rest.result.PaymentsExJResult;
import com.melnenia.lib.rest.result.PaymentsExResult;

public class PaymentsExRequest extends BaseRequest {

    /**
     * Endpoint path that the constructor hands to BaseRequest.
     */
    protected static String METHOD = "payment/listEx";

    public PaymentsExRequest(Context context) {
        super(context, METHOD, TypeRequest.GET);
    }

    @Override
    protected Result<PaymentsExJResult> getResponse(String jsonText) {
        Result<PaymentsExJResult> result = new Result<PaymentsExJResult>();

        PaymentsExResult jresult = getResult(jsonText, PaymentsExResult.class);

        if (jresult != null) {
            result.setEntity(jresult.getData());
            result.setErrorCode(jresult.getError());
            result.setMessage(jresult.getMessage());
        } else {
            // A null parse sets only code -1, with no entity or message.
            result.setErrorCode(-1);
        }

        return result;
    }

    @Override
    public Result<PaymentsExJResult> getValue() {
        Result<PaymentsExJResult> result = new Result<PaymentsExJResult>();

        try {
            String json = sendRequest();

            result = getResponse(json);

        } catch (ReaderException e) {
            e.printStackTrace();
            // On a failure the empty Result made above is returned. ReaderException sets -1, the
            // same code as a failed parse, and ConnectException sets 1.
            result.setErrorCode(-1);
        } catch (ConnectException e) {
            e.printStackTrace();
            result.setErrorCode(1);
        }

        return result;
    }
}
