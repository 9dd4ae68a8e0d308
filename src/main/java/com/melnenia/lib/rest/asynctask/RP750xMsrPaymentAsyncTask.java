/*
 * Ties RP750xMsrPaymentRequest to BasePaymentAsyncTask, typed to PaymentVerification;
 * RestAsyncTaskFactory builds it for RP750X_MSR_PAYMENT_METHOD and hands over the context and
 * callback unchanged.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.RP750xMsrPaymentRequest;

public class RP750xMsrPaymentAsyncTask extends
		BasePaymentAsyncTask<PaymentVerification, RP750xMsrPaymentRequest> {

	public RP750xMsrPaymentAsyncTask(Context context, RestResult answer) {
		super(context, RP750xMsrPaymentRequest.class, answer);
	}

}
