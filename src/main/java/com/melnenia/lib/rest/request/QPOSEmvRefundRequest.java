/*
 * Refund variant that posts to its own refund path and reuses the PaymentVerification parsing in
 * QPOSEmvPaymentRequest.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;

public class QPOSEmvRefundRequest extends QPOSEmvPaymentRequest {

    private static final String METHOD = "payment/refund_gardazo_emv";

    public QPOSEmvRefundRequest(Context context) {
        super(context, METHOD, TypeRequest.POST);
    }
}
