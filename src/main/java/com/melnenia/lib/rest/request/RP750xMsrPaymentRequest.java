/*
 * Payment on its own POST path, reusing the parsing in RP750xEmvPaymentRequest, which returns a
 * PaymentVerification Result.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;

public class RP750xMsrPaymentRequest extends RP750xEmvPaymentRequest {

    protected static String METHOD = "payment/process_ingenico_msr";

    public RP750xMsrPaymentRequest(Context context) {
        super(context, METHOD, TypeRequest.POST);
    }
}
