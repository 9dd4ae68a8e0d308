/*
 * Payment task that returns a PaymentVerification. It adds one session key parameter on top of the
 * fields from BasePaymentAsyncTask.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.DRD50EmvFinalAdviceRequest;

public class DRD50EmvFinalAdviceAsyncTask extends
            BasePaymentAsyncTask<PaymentVerification, DRD50EmvFinalAdviceRequest> {
        public DRD50EmvFinalAdviceAsyncTask(Context context,
                RestResult answer) {
            super(context, DRD50EmvFinalAdviceRequest.class, answer);
        }

        /**
         * The key name is read from the request's NameParam.EMV_SESSION rather than written as a
         * literal here.
         */
        public void setEmvSessionKey(String esk){
            setParam(DRD50EmvFinalAdviceRequest.NameParam.EMV_SESSION.getName(), esk);
        }

        @Override
        protected void onPreExecute() {
        }
    }
