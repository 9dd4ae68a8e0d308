/*
 * Holds the context and payment params that subclasses set before use.
 */
package com.melnenia.lib.models;

import android.content.Context;

import com.melnenia.lib.rest.params.PaymentParams;

import java.util.Locale;

abstract class BasePaymentModel {
    protected static final String TAG = BasePaymentModel.class.getSimpleName();
    protected Context context;
    protected PaymentParams params;

    /**
     * Formats with two decimals in US style, so an amount of 12.5 gives "12.50"; params must be
     * set first.
     */
    protected String getTransactionAmount() {
        return String.format(Locale.US, "%.2f", params.getAmount()).replace(",", ".");
    }

    public void setParams(PaymentParams params) {
        this.params = params;
    }

    public void setContext(Context context) {
        this.context = context;
    }

}
