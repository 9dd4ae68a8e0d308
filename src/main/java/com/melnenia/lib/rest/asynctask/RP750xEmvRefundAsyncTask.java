/*
 * Refund task bound to its own request class and a PaymentVerification result. Every field comes
 * from BaseRefundAsyncTask.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.RP750xEmvRefundRequest;

public class RP750xEmvRefundAsyncTask extends
        BaseRefundAsyncTask<PaymentVerification, RP750xEmvRefundRequest> {

    public RP750xEmvRefundAsyncTask(Context context,
            RestResult answer) {
        super(context, RP750xEmvRefundRequest.class, answer);
    }
}
