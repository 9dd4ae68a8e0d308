/*
 * Payment task that binds only its request class and the PaymentVerification result. Every field
 * setter is inherited from BasePaymentAsyncTask.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.QPOSEmvAdviceRequest;

public class QPOSEmvAdviceAsyncTask extends
        BasePaymentAsyncTask<PaymentVerification, QPOSEmvAdviceRequest> {

    public QPOSEmvAdviceAsyncTask(Context context,
            RestResult answer) {
        super(context, QPOSEmvAdviceRequest.class, answer);
    }
}
