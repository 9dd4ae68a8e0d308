/*
 * Envelope for pinpad payment and refund responses, bound field by field by Jackson with unknown
 * keys ignored. RefundResult extends it without adding anything, so refund responses carry the
 * same error, message and data.
 */
package com.melnenia.lib.rest.result;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melnenia.lib.beans.PaymentVerification;

/**
 * Ответ сервера {"error": код, "message": текст, "data": {...}} для запросов оплаты и возврата через пинпад.
 */
@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, fieldVisibility=JsonAutoDetect.Visibility.ANY, isGetterVisibility=JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
public class PaymentResult {

	private int error;
	private String message;
	/**
	 * Null when the data key is missing or its JSON value is null.
	 */
	private PaymentVerification data;

	public int getError() {
		return error;
	}

	public String getMessage() {
		return message;
	}

	public PaymentVerification getData() {
		return data;
	}
}
