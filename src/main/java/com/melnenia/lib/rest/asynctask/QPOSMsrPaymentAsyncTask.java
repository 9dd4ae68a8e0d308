/*
 * Payment task with no setters of its own. It selects its request class and PaymentVerification
 * result, and everything else is inherited.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.QPOSMsrPaymentRequest;

public class QPOSMsrPaymentAsyncTask extends
            BasePaymentAsyncTask<PaymentVerification, QPOSMsrPaymentRequest> {

        public QPOSMsrPaymentAsyncTask(Context context,
                RestResult answer) {
            super(context, QPOSMsrPaymentRequest.class, answer);
        }
    }
