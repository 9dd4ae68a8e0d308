/*
 * Refund task that sets only its request class and PaymentVerification result, relying on
 * BaseRefundAsyncTask for every parameter.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.QPOSEmvRefundRequest;

public class QPOSEmvRefundAsyncTask extends
        BaseRefundAsyncTask<PaymentVerification, QPOSEmvRefundRequest> {

    public QPOSEmvRefundAsyncTask(Context context,
            RestResult answer) {
        super(context, QPOSEmvRefundRequest.class, answer);
    }
}
