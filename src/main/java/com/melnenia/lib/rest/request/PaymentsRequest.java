/*
 * Fetches the payment list with a GET on "payment/list" and returns it as a Result of
 * PaymentsResult.PaymentsJResult. getValue runs sendRequest from BaseRequest, and getResponse
 * copies the parsed data, server error code and message.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;

import com.melnenia.lib.beans.Result;
import com.melnenia.lib.exception.ConnectException;
import com.melnenia.lib.exception.ReaderException;
import com.melnenia.lib.rest.result.PaymentsResult;

public class PaymentsRequest extends BaseRequest {

    protected static String METHOD = "payment/list";

    public PaymentsRequest(Context context) {
        super(context, METHOD, TypeRequest.GET);
    }

    @Override
    protected Result<PaymentsResult.PaymentsJResult> getResponse(String jsonText) {
        Result<PaymentsResult.PaymentsJResult> result = new Result<PaymentsResult.PaymentsJResult>();

        // The wrapper PaymentsResult is parsed here, while the Result carries the nested
        // PaymentsJResult that getData returns.
        PaymentsResult jresult = getResult(jsonText, PaymentsResult.class);

        if (jresult != null) {
            result.setEntity(jresult.getData());
            result.setErrorCode(jresult.getError());
            result.setMessage(jresult.getMessage());
        } else {
            // -1 marks a null from getResult.
            result.setErrorCode(-1);
        }

        return result;
    }

    @Override
    public Result<PaymentsResult.PaymentsJResult> getValue() {
        Result<PaymentsResult.PaymentsJResult> result = new Result<PaymentsResult.PaymentsJResult>();

        try {
            String json = sendRequest();

            result = getResponse(json);

        } catch (ReaderException e) {
            e.printStackTrace();
            // If sendRequest throws, getResponse never runs and the first empty Result is returned
            // with code -1 or 1.
            result.setErrorCode(-1);
        } catch (ConnectException e) {
            e.printStackTrace();
            result.setErrorCode(1);
        }

        return result;
    }
}
