/*
 * Reuses the parsing in QPOSEmvPaymentRequest but posts to its own advice endpoint through the
 * three-argument constructor.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;

public class QPOSEmvAdviceRequest extends QPOSEmvPaymentRequest {

    protected static String METHOD = "payment/advice_gardazo_emv";

    public QPOSEmvAdviceRequest(Context context) {
        super(context, METHOD, TypeRequest.POST);
    }
}
