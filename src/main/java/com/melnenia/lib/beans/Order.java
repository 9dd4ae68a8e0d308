package com.melnenia.lib.beans;

/**
 * Текущий заказ на оплату и текст последней ошибки по нему; хранится в настройках в виде json.
 */
public class Order {

    /**
     * These are boxed Doubles where null means not set. Unboxing an unset amount or discount
     * throws NullPointerException.
     */
    private Double amount;
    private Double discount;
    private String description;
    private String error;

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public Double getDiscount() {
        return discount;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
