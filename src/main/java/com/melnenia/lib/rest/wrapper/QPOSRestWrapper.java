package com.melnenia.lib.rest.wrapper;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.reader.BasePinpadReader;
import com.melnenia.lib.rest.asynctask.BasePaymentAsyncTask;
import com.melnenia.lib.rest.asynctask.BaseRefundAsyncTask;
import com.melnenia.lib.rest.asynctask.QPOSEmvAdviceAsyncTask;
import com.melnenia.lib.rest.asynctask.QPOSEmvPaymentAsyncTask;
import com.melnenia.lib.rest.asynctask.QPOSEmvRefundAsyncTask;
import com.melnenia.lib.rest.asynctask.QPOSKeyLoadingAsyncTask;
import com.melnenia.lib.rest.asynctask.QPOSMsrPaymentAsyncTask;
import com.melnenia.lib.rest.asynctask.QPOSMsrRefundAsyncTask;
import com.melnenia.lib.rest.request.QPOSEmvAdviceRequest;
import com.melnenia.lib.rest.request.QPOSEmvRefundRequest;
import com.melnenia.lib.rest.request.QPOSKeyLoadingRequest;
import com.melnenia.lib.rest.request.QPOSMsrRefundRequest;
import com.melnenia.lib.rest.result.PinpadSessionKeyLoadingResult;

/**
 * Binds the pinpad REST flow to QPOS-specific async tasks; the shared sending logic lives in
 * PinpadRestWrapper.
 */
public class QPOSRestWrapper extends PinpadRestWrapper {

    public QPOSRestWrapper(Context context, String login, String password, PinpadRestWrapperCallback intf) {
        super(context, login, password, intf);
    }

    @Override
    public void sendProcessPayment(String dol, String did, String kcv, BasePinpadReader.TransactionMethod transactionMethod, byte[] signature) {
        // EMV transactions take the chip task and everything else takes the magnetic-stripe task,
        // so any method that isEmv() rejects is sent as MSR.
        sendProcessPaymentWithTask(transactionMethod.isEmv() ? new QPOSEmvPaymentAsyncTask(context, this) : new QPOSMsrPaymentAsyncTask(context, this),
                dol, did, kcv, transactionMethod, signature);
    }

    @Override
    public void sendAdvice(String dol, String did) {
        // Advice is only ever built as an EMV request; there is no MSR advice task here.
        BasePaymentAsyncTask<PaymentVerification, QPOSEmvAdviceRequest> task = new QPOSEmvAdviceAsyncTask(context, this);
        sendAdviceWithTask(task, dol, did);
    }

    @Override
    public void sendRefundMsr(String dol, String did, String kcv, String description, String number, Double amount, byte[] signature) {
        // The MSR refund carries an explicit amount, while the EMV refund below has none.
        BaseRefundAsyncTask<PaymentVerification, QPOSMsrRefundRequest> task = new QPOSMsrRefundAsyncTask(context, this);
        sendRefundMsrWithTask(task, dol, did, kcv, description, number, amount, signature);
    }

    @Override
    public void sendRefundEmv(String dol, String did, String kcv, String description, String number, byte[] signature) {
        // Each call creates a new task instance, so a task is never reused between requests.
        BaseRefundAsyncTask<PaymentVerification, QPOSEmvRefundRequest> task = new QPOSEmvRefundAsyncTask(context, this);
        sendRefundEmvWithTask(task, dol, did, kcv, description, number, signature);
    }

    @Override
    public void sendKeyLoading(String did) {
        // Key loading needs only the device id; the result type is a session key result rather
        // than a payment verification.
        BasePaymentAsyncTask<PinpadSessionKeyLoadingResult, QPOSKeyLoadingRequest> task = new QPOSKeyLoadingAsyncTask(context, this);
        sendKeyLoadingWithTask(task, did);
    }
}
