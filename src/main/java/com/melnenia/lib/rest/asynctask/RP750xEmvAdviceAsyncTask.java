/*
 * Payment task that fixes its request class and the PaymentVerification result type. All
 * parameters and cancellation behaviour are inherited.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.RP750xEmvAdviceRequest;

public class RP750xEmvAdviceAsyncTask extends
            BasePaymentAsyncTask<PaymentVerification, RP750xEmvAdviceRequest> {

        public RP750xEmvAdviceAsyncTask(Context context,
                RestResult answer) {
            super(context, RP750xEmvAdviceRequest.class, answer);
        }
    }
