/*
 * Gives the RP750x reader its own versions of the pinpad REST calls declared by PinpadRestWrapper.
 * Each method creates a fresh RP750x async task, passing the context and this wrapper so results
 * come back to it, and delegates to the parent's ...WithTask helper with the same arguments. Only
 * payment makes a choice of task, based on whether the transaction method is EMV; the other four
 * calls each map to a single task class.
 */
package com.melnenia.lib.rest.wrapper;

import android.content.Context;

import com.melnenia.lib.reader.BasePinpadReader;
import com.melnenia.lib.rest.asynctask.RP750xEmvAdviceAsyncTask;
import com.melnenia.lib.rest.asynctask.RP750xEmvPaymentAsyncTask;
import com.melnenia.lib.rest.asynctask.RP750xEmvRefundAsyncTask;
import com.melnenia.lib.rest.asynctask.RP750xKeyLoadingAsyncTask;
import com.melnenia.lib.rest.asynctask.RP750xMsrPaymentAsyncTask;
import com.melnenia.lib.rest.asynctask.RP750xMsrRefundAsyncTask;

public class RP750xRestWrapper extends PinpadRestWrapper {

    public RP750xRestWrapper(Context context, String login, String password, PinpadRestWrapperCallback intf) {
        super(context, login, password, intf);
    }

    @Override
    public void sendProcessPayment(String dol, String did, String kcv, BasePinpadReader.TransactionMethod transactionMethod, byte[] signature) {
        // isEmv() selects the EMV task; any other method falls back to the magnetic-stripe task,
        // and a null transactionMethod throws at this call.
        sendProcessPaymentWithTask(transactionMethod.isEmv() ? new RP750xEmvPaymentAsyncTask(context, this) : new RP750xMsrPaymentAsyncTask(context, this),
                dol, did, kcv, transactionMethod, signature);
    }

    @Override
    public void sendAdvice(String dol, String did) {
        sendAdviceWithTask(new RP750xEmvAdviceAsyncTask(context, this), dol, did);
    }

    @Override
    public void sendRefundMsr(String dol, String did, String kcv, String description, String number, Double amount, byte[] signature) {
        // The magnetic-stripe refund carries an explicit amount, which the EMV refund below does
        // not take.
        sendRefundMsrWithTask(new RP750xMsrRefundAsyncTask(context, this), dol, did, kcv, description, number, amount, signature);
    }

    @Override
    public void sendRefundEmv(String dol, String did, String kcv, String description, String number, byte[] signature) {
        sendRefundEmvWithTask(new RP750xEmvRefundAsyncTask(context, this), dol, did, kcv, description, number, signature);
    }

    @Override
    public void sendKeyLoading(String did) {
        sendKeyLoadingWithTask(new RP750xKeyLoadingAsyncTask(context, this), did);
    }

}
