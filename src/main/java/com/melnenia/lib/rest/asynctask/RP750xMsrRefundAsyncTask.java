/*
 * Ties RP750xMsrRefundRequest to BaseRefundAsyncTask rather than the payment base, still typed to
 * PaymentVerification; RestAsyncTaskFactory builds it for RP750X_MSR_REFUND_METHOD.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.RP750xMsrRefundRequest;

public class RP750xMsrRefundAsyncTask extends
		BaseRefundAsyncTask<PaymentVerification, RP750xMsrRefundRequest> {

	public RP750xMsrRefundAsyncTask(Context context, RestResult answer) {
		super(context, RP750xMsrRefundRequest.class, answer);
	}

}
