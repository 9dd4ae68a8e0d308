/*
 * Refund counterpart of QPOSMsrPaymentRequest, with the same inherited parsing and error codes on
 * a different POST endpoint.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;

public class QPOSMsrRefundRequest extends QPOSEmvPaymentRequest {

    protected static String METHOD = "payment/refund_gardazo_msr";

    public QPOSMsrRefundRequest(Context context) {
        super(context, METHOD, TypeRequest.POST);
    }
}
