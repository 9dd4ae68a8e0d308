/*
 * Ties RP750xKeyLoadingRequest to BasePaymentAsyncTask, with PinpadSessionKeyLoadingResult as its
 * result type; RestAsyncTaskFactory builds it for RP750X_KEY_LOADING_METHOD.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.RP750xKeyLoadingRequest;
import com.melnenia.lib.rest.result.PinpadSessionKeyLoadingResult;

public class RP750xKeyLoadingAsyncTask extends BasePaymentAsyncTask<PinpadSessionKeyLoadingResult, RP750xKeyLoadingRequest> {

	public RP750xKeyLoadingAsyncTask(Context context, RestResult answer) {
		super(context, RP750xKeyLoadingRequest.class, answer);
	}

}
