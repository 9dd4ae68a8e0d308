/*
 * Immutable holder of the credentials, the contact channels and the transaction number for a
 * receipt notify request. Equality covers all five strings, with TextUtils.equals treating two
 * nulls as equal. hashCode covers the same fields, keeping it consistent with equals.
 */
package com.melnenia.lib.rest.params;

import android.text.TextUtils;

/**
 * Параметры отправки чека по транзакции number на телефон и/или e-mail.
 */
public class PaymentNotifyParams {

    private String login;
    private String password;
    /**
     * Phone or email may each be null; nothing here requires that at least one of them is set.
     */
    private String phone;
    private String email;
    private String number;

    public PaymentNotifyParams(String login, String password, String phone, String email, String number) {
        this.login = login;
        this.password = password;
        this.phone = phone;
        this.email = email;
        this.number = number;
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

    public String getEmail() {
        return email;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PaymentNotifyParams)) return false;
        PaymentNotifyParams p = (PaymentNotifyParams) o;
        return TextUtils.equals(login, p.login) && TextUtils.equals(password, p.password)
                && TextUtils.equals(phone, p.phone) && TextUtils.equals(email, p.email)
                && TextUtils.equals(number, p.number);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{login, password, phone, email, number});
    }
}
