/*
 * Payment task whose callback entity is a PaymentNotifyResult. It also implements
 * setTransactionNumber, which the base class leaves empty.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.PaymentNotifyRequest;
import com.melnenia.lib.rest.result.PaymentNotifyResult;

public class PaymentNotifyAsyncTask extends
        BasePaymentAsyncTask<PaymentNotifyResult, PaymentNotifyRequest> {

    public PaymentNotifyAsyncTask(Context context,
            RestResult answer) {
        super(context, PaymentNotifyRequest.class, answer);
    }

    /**
     * Here the transaction number is actually sent, under the key number.
     */
    @Override
    public void setTransactionNumber(String transactionNumber) {
        setParam("number", transactionNumber);
    }

}
