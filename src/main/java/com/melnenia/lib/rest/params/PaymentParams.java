/*
 * Carries the data needed to send a payment or a refund; for a refund it also holds the number of
 * the original transaction. The constructor sets every field except the signature, which is
 * attached afterwards through the only setter. Unlike the other parameter classes it defines no
 * equals or hashCode, so two instances compare by identity.
 */
package com.melnenia.lib.rest.params;

import com.melnenia.lib.MelneNiaApi;
import com.melnenia.lib.beans.TerminalType;

/**
 * Параметры транзакции (оплата или возврат).
 */
public class PaymentParams {

    private String login;
    private String password;
    private String phone;
    private String mail;
    private String description;
    /**
     * Amount and discount are boxed Doubles and may be null, so callers that unbox them must check
     * first.
     */
    private Double amount;
    private Double discount;
    private String addFields;
    private MelneNiaApi.OperationType operationType;
    private TerminalType terminalType;
    private String transactionNumber;
    /**
     * Null until setSignature is called; the array reference is stored as passed, so later changes
     * to that array show through.
     */
    private byte[] signature;

    /**
     * @param phone             телефон клиента (может быть null)
     * @param mail              e-mail клиента (может быть null)
     * @param addFields         дополнительные поля для счета
     * @param transactionNumber номер исходной транзакции (для возврата)
     */
    public PaymentParams(String login, String password, String phone, String mail, String description,
                         Double amount, Double discount, String addFields,
                         MelneNiaApi.OperationType operationType, TerminalType terminalType, String transactionNumber) {
        this.login = login;
        this.password = password;
        this.phone = phone;
        this.mail = mail;
        this.description = description;
        this.amount = amount;
        this.discount = discount;
        this.addFields = addFields;
        this.operationType = operationType;
        this.terminalType = terminalType;
        this.transactionNumber = transactionNumber;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getPhone() {
        return phone;
    }

    public String getMail() {
        return mail;
    }

    public String getDescription() {
        return description;
    }

    public Double getAmount() {
        return amount;
    }

    public Double getDiscount() {
        return discount;
    }

    public MelneNiaApi.OperationType getOperationType() {
        return operationType;
    }

    public TerminalType getTerminalType() {
        return terminalType;
    }

    public String getTransactionNumber() {
        return transactionNumber;
    }

    /**
     * Подпись клиента (изображение); обязательна для оплаты через DATECS_DRD50.
     */
    public byte[] getSignature() {
        return signature;
    }

    /**
     * The constructor leaves the signature null, so wherever a signature is needed it has to be
     * set here before the params are used.
     */
    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
}
