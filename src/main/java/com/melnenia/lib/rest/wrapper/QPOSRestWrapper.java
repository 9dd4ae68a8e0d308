/*
 * Binds each pinpad REST operation of PinpadRestWrapper to a QPOS-specific async task. Every
 * override builds a new task with the shared context and this wrapper as its listener, then passes
 * it with the call's arguments to the matching ...WithTask method of the parent, which runs it.
 * Payment is the only operation that picks between two task types; advice, both refunds and key
 * loading each use one fixed task.
 */
package com.melnenia.lib.rest.wrapper;

import android.content.Context;

import com.melnenia.lib.reader.BasePinpadReader;
import com.melnenia.lib.rest.asynctask.QPOSEmvAdviceAsyncTask;
import com.melnenia.lib.rest.asynctask.QPOSEmvPaymentAsyncTask;
import com.melnenia.lib.rest.asynctask.QPOSEmvRefundAsyncTask;
import com.melnenia.lib.rest.asynctask.QPOSKeyLoadingAsyncTask;
import com.melnenia.lib.rest.asynctask.QPOSMsrPaymentAsyncTask;
import com.melnenia.lib.rest.asynctask.QPOSMsrRefundAsyncTask;

public class QPOSRestWrapper extends PinpadRestWrapper {

    public QPOSRestWrapper(Context context, String login, String password, PinpadRestWrapperCallback intf) {
        super(context, login, password, intf);
    }

    @Override
    public void sendProcessPayment(String dol, String did, String kcv, BasePinpadReader.TransactionMethod transactionMethod, byte[] signature) {
        // The EMV payment task is used when the transaction method reports EMV, otherwise the
        // magnetic-stripe one. transactionMethod is dereferenced here, so a null value throws
        // before any task runs.
        sendProcessPaymentWithTask(transactionMethod.isEmv() ? new QPOSEmvPaymentAsyncTask(context, this) : new QPOSMsrPaymentAsyncTask(context, this),
                dol, did, kcv, transactionMethod, signature);
    }

    @Override
    public void sendAdvice(String dol, String did) {
        // Advice always goes through the EMV advice task and takes no kcv or signature.
        sendAdviceWithTask(new QPOSEmvAdviceAsyncTask(context, this), dol, did);
    }

    @Override
    public void sendRefundMsr(String dol, String did, String kcv, String description, String number, Double amount, byte[] signature) {
        sendRefundMsrWithTask(new QPOSMsrRefundAsyncTask(context, this), dol, did, kcv, description, number, amount, signature);
    }

    @Override
    public void sendRefundEmv(String dol, String did, String kcv, String description, String number, byte[] signature) {
        sendRefundEmvWithTask(new QPOSEmvRefundAsyncTask(context, this), dol, did, kcv, description, number, signature);
    }

    @Override
    public void sendKeyLoading(String did) {
        sendKeyLoadingWithTask(new QPOSKeyLoadingAsyncTask(context, this), did);
    }
}
