package com.melnenia.lib.beans;

/**
 * Контакты плательщика и изображение его подписи; хранится в настройках в виде json.
 */
public class Client {

    private String email;
    private String phone;
    /**
     * signature stays null until set. getSignature returns the array itself, so changes made by
     * callers show through.
     */
    private byte[] signature;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
}
