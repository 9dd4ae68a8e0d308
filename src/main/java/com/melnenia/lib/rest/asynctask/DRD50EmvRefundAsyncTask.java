/*
 * Refund task returning a PaymentVerification, with an extra session key sent under esk.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.DRD50EmvRefundRequest;

public class DRD50EmvRefundAsyncTask extends
        BaseRefundAsyncTask<PaymentVerification, DRD50EmvRefundRequest> {

    public DRD50EmvRefundAsyncTask(Context context,
            RestResult answer) {
        super(context, DRD50EmvRefundRequest.class, answer);
    }

    /**
     * This is the same esk key the matching payment task uses.
     */
    public void setEmvSessionKey(String sessionKey) {

        setParam("esk", sessionKey);
    }

    @Override
    protected void onPreExecute() {
    }
}
