/*
 * Wraps the outcome of one payment or refund. The constructor copies the stored payment
 * verification into a TransactionInfo once. The error accessors instead go through OrderHelper on
 * every call, reading or clearing the stored error for this result's operation type.
 */
package com.melnenia.lib;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.models.utils.OrderHelper;

/**
 * Результат транзации
 */
public class TransactionResult {

    private Context context;
    private MelneNiaApi.OperationType operationType;
    private TransactionInfo info;

    public TransactionResult(Context context, MelneNiaApi.OperationType operationType) {
        this.context = context;
        this.operationType = operationType;
        // The snapshot is taken only here, so a verification stored later is not reflected; when
        // none is stored, info stays null.
        PaymentVerification pv = Global.getPaymentVerification(context);
        if (pv != null) {
            info = new TransactionInfo();
            info.setAid(pv.getAid());
            info.setAuthorizationCode(pv.getApproval());
            info.setResponseCode(pv.getCode());
            info.setCardLabel(pv.getCardLabel());
            info.setCompanyName(pv.getCompanyName());
            info.setInn(pv.getInn());
            info.setMelneniaTransactionNumber(pv.getNumber());
            info.setPan(pv.getPan());
            info.setRrn(pv.getRrn());
            info.setTvr(pv.getTvr());
            info.setCreated(pv.getCreated());
        }
    }

    /**
     * Сброс ошибки
     */
    public void errorReaded() {
        // Clears by storing a null error for this result's operation type, so a following getError
        // sees the cleared value.
        OrderHelper.setError(context, null, operationType);
    }

    /**
     * Получить строковое описание ошибки в случае неуспешного заершения транзации
     */
    public String getError() {
        return OrderHelper.getError(context, operationType);
    }

    /**
     * Получить информацию по транзации
     */
    public TransactionInfo getTransactionInfo() {
        return info;
    }
}
