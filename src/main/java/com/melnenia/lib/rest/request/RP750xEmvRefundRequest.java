/*
 * Sends refunds to its own path while keeping the parsing and the -1 and 1 failure codes of
 * RP750xEmvPaymentRequest.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;

public class RP750xEmvRefundRequest extends RP750xEmvPaymentRequest {

    private static final String METHOD = "payment/refund_ingenico_emv";

    public RP750xEmvRefundRequest(Context context) {
        super(context, METHOD, TypeRequest.POST);
    }
}
