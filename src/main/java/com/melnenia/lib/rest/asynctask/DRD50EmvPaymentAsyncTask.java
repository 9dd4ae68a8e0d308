/*
 * Payment task returning a PaymentVerification that also sends a session key under esk.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.DRD50EmvPaymentRequest;

public class DRD50EmvPaymentAsyncTask extends
            BasePaymentAsyncTask<PaymentVerification, DRD50EmvPaymentRequest> {

        public DRD50EmvPaymentAsyncTask(Context context,
                RestResult answer) {
            super(context, DRD50EmvPaymentRequest.class, answer);
        }

        /**
         * Uses the literal key esk, while the final-advice task takes its key name from an enum.
         */
        public void setEmvSessionKey(String esk){
            setParam("esk", esk);
        }
}
