/*
 * Posts a payment and maps the JSON reply into a Result of PaymentVerification. getValue sends
 * through sendRequest in BaseRequest, then getResponse copies the data, error code and message
 * from the parsed PaymentResult.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.beans.Result;
import com.melnenia.lib.exception.ConnectException;
import com.melnenia.lib.exception.ReaderException;
import com.melnenia.lib.rest.result.PaymentResult;

public class RP750xEmvPaymentRequest extends BaseRequest {

    /**
     * Same-named fields in subclasses hide this one rather than override it, so only the
     * one-argument constructor reads this value.
     */
    protected static String METHOD = "payment/process_ingenico_emv";

    public RP750xEmvPaymentRequest(Context context) {
        super(context, METHOD, TypeRequest.POST);
    }

    public RP750xEmvPaymentRequest(Context context, String method, TypeRequest type) {
        super(context, method, type);
    }

    @Override
    protected Result<PaymentVerification> getResponse(String jsonText) {
        Result<PaymentVerification> result = new Result<PaymentVerification>();

        PaymentResult jresult = getResult(jsonText, PaymentResult.class);

        if (jresult != null) {
            result.setEntity(jresult.getData());
            result.setErrorCode(jresult.getError());
            result.setMessage(jresult.getMessage());
        } else {
            // -1 stands for a null parse, and no entity or message is set.
            result.setErrorCode(-1);
        }

        return result;
    }

    @Override
    public Result<PaymentVerification> getValue() {
        Result<PaymentVerification> result = new Result<PaymentVerification>();

        try {
            String json = sendRequest();

            result = getResponse(json);

        } catch (ReaderException e) {
            e.printStackTrace();
            // An exception from sendRequest leaves the first empty Result, coded -1 for a
            // ReaderException and 1 for a ConnectException.
            result.setErrorCode(-1);
        } catch (ConnectException e) {
            e.printStackTrace();
            result.setErrorCode(1);
        }

        return result;
    }
}
