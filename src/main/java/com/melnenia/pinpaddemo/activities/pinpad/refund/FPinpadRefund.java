/*
 * Refund variant of the base pinpad payment fragment. It overrides only getPaymentParams, filling
 * them from TestData with the refund operation type and the last transaction's amount and
 * transaction number.
 */
package com.melnenia.pinpaddemo.activities.pinpad.refund;

import com.melnenia.lib.MelneNiaApi;
import com.melnenia.lib.rest.params.PaymentParams;
import com.melnenia.pinpaddemo.R;
import com.melnenia.pinpaddemo.TestData;
import com.melnenia.pinpaddemo.activities.pinpad.FBasePinpadPayment;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.f_pinpad_payment)
public class FPinpadRefund extends FBasePinpadPayment {
    @Override
    protected PaymentParams getPaymentParams() {
        // Set before the params are built, so the shared currentOperation field and the params'
        // operation argument both say REFUND.
        currentOperation = MelneNiaApi.OperationType.REFUND;
        return new PaymentParams(
                TestData.LOGIN, //логин
                TestData.PASSWORD, //пароль
                null,
                null,
                TestData.REFUND_REASON,
                TestData.LAST_TRANSACTION_AMOUNT,
                0.0,//сумма комиссии
                null, // дополнительные поля для счета
                currentOperation, // операция
                TestData.TERMINAL_TYPE,// тип терминала
                TestData.TRANSACTION_INFO.getMelneniaTransactionNumber());

    }
}
