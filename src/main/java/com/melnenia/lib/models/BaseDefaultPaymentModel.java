/*
 * Shared base for payment models. start stores the context, params and callback, and
 * onRequestStarted notifies the callback and restarts the clock that getProgress uses to estimate
 * completion.
 */
package com.melnenia.lib.models;

import android.content.Context;

import com.melnenia.lib.rest.params.PaymentParams;
import com.melnenia.lib.rest.wrapper.BaseRestWrapper;

import java.util.Date;

public abstract class BaseDefaultPaymentModel extends BasePaymentModel implements PaymentModelIntf {

    protected static final String TAG = BaseDefaultPaymentModel.class.getSimpleName();

    protected long startTransactionTimestamp;
    protected PaymentModelCallback callback;

    protected int chargeLevel = 0;


    /**
     * Requires start to have set the callback; the timestamp recorded here is the zero point for
     * getProgress.
     */
    protected void onRequestStarted() {
        callback.requestSended();
        startTransactionTimestamp = new Date().getTime();
    }

    @Override
    public void start(Context context, PaymentParams params, PaymentModelCallback callback) {
        setContext(context);
        setCallback(callback);
        setParams(params);
    }

    @Override
    public int getChargeLevel() {
        return chargeLevel;
    }

    @Override
    public void setApplication(int index) {

    }

    public void setCallback(PaymentModelCallback callback) {
        this.callback = callback;
    }


    /**
     * Estimates from elapsed time. At 10 s the first curve gives sqrt(10000/40000) = 0.5, and the
     * second curve gives about 0.5 there too, so the estimate has no jump. It then rises to 1 at
     * 180 s and is capped at 1.
     */
    public double getProgress() {
        long took = new Date().getTime() - startTransactionTimestamp;
        double d;
        if (took <= 10000) d = Math.pow(((double) took) / 40000, 0.5);
        else d = Math.pow(((double) took) / 180000, 0.23987718);
        if (d < 1) return d;
        else return 1;
    }

    protected abstract BaseRestWrapper getRestWrapper();
}
