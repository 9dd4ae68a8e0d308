/*
 * Holds one transaction's fields as plain Strings, each with a getter and a setter. The class does
 * no checks, parsing or conversion: a field keeps exactly the value last passed to its setter.
 */
package com.melnenia.lib;

/**
 * Информация по проведенной транзакции (копия полей сохраненного ответа сервера)
 */
public class TransactionInfo {

    /**
     * No field has a default, so each getter returns null until its setter has been called.
     */
    private String aid;
    private String authorizationCode;
    private String responseCode;
    private String cardLabel;
    private String companyName;
    private String inn;
    private String melneniaTransactionNumber;
    /**
     * Stored exactly as given; nothing here masks, trims or checks the format.
     */
    private String pan;
    private String rrn;
    private String tvr;
    /**
     * Kept as text, not as a date type; this class neither parses nor validates it.
     */
    private String created;

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getCardLabel() {
        return cardLabel;
    }

    public void setCardLabel(String cardLabel) {
        this.cardLabel = cardLabel;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public String getMelneniaTransactionNumber() {
        return melneniaTransactionNumber;
    }

    public void setMelneniaTransactionNumber(String melneniaTransactionNumber) {
        this.melneniaTransactionNumber = melneniaTransactionNumber;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getRrn() {
        return rrn;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public String getTvr() {
        return tvr;
    }

    public void setTvr(String tvr) {
        this.tvr = tvr;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }
}
