/*
 * Payment task that adds nothing beyond its request class and PaymentVerification result. Setters
 * come from BasePaymentAsyncTask.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.RP750xEmvPaymentRequest;

public class RP750xEmvPaymentAsyncTask extends
        BasePaymentAsyncTask<PaymentVerification, RP750xEmvPaymentRequest> {

    public RP750xEmvPaymentAsyncTask(Context context, RestResult answer) {
        super(context, RP750xEmvPaymentRequest.class, answer);
    }
}
