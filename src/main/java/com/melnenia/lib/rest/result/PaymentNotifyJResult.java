/*
 * Envelope of the payment/notify response; Jackson fills the three fields directly and ignores
 * extra keys. The data type declares no fields, so every key inside the data object is dropped and
 * only error and message carry information.
 */
package com.melnenia.lib.rest.result;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Ответ сервера {"error": код, "message": текст, "data": {...}} для payment/notify.
 */
@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, fieldVisibility=JsonAutoDetect.Visibility.ANY, isGetterVisibility=JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
public class PaymentNotifyJResult {

	private int error;
	private String message;
	private PaymentNotifyResult data;

	public int getError() {
		return error;
	}

	public String getMessage() {
		return message;
	}

	public PaymentNotifyResult getData() {
		return data;
	}
}
