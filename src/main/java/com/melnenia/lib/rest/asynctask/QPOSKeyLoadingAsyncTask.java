/*
 * Reuses the payment base for its setters but returns a PinpadSessionKeyLoadingResult.
 * Cancellation still reaches the callback through the inherited onCancelled.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.QPOSKeyLoadingRequest;
import com.melnenia.lib.rest.result.PinpadSessionKeyLoadingResult;

public class QPOSKeyLoadingAsyncTask extends
            BasePaymentAsyncTask<PinpadSessionKeyLoadingResult, QPOSKeyLoadingRequest> {

        public QPOSKeyLoadingAsyncTask(Context context,
                RestResult answer) {
            super(context, QPOSKeyLoadingRequest.class, answer);
        }
    }
