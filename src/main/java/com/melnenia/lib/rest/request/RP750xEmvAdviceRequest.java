/*
 * Reuses the response handling in RP750xEmvPaymentRequest but posts to its own advice endpoint
 * through the three-argument constructor.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;

public class RP750xEmvAdviceRequest extends RP750xEmvPaymentRequest {

    protected static String METHOD = "payment/advice_ingenico_emv";

    public RP750xEmvAdviceRequest(Context context) {
        super(context, METHOD, TypeRequest.POST);
    }
}
