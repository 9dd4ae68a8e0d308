package com.melnenia.lib.rest.result;

/**
 * Ответ сервера для возвратов DATECS_DRD50: тот же, что и для оплаты (PaymentResult).
 */
public class RefundResult extends PaymentResult {
}
