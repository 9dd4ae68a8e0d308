/*
 * Envelope of the payment/list response, bound by Jackson through fields only with unknown keys
 * ignored. Its nested data type declares no fields, so whatever the data object contains is
 * discarded and callers can read only error and message.
 */
package com.melnenia.lib.rest.result;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Ответ сервера {"error": код, "message": текст, "data": {...}} для payment/list.
 */
@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, fieldVisibility=JsonAutoDetect.Visibility.ANY, isGetterVisibility=JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
public class PaymentsResult {

	private int error;
	private String message;
	private PaymentsJResult data;

	public int getError() {
		return error;
	}

	public String getMessage() {
		return message;
	}

	public PaymentsJResult getData() {
		return data;
	}

	/**
	 * Static, so Jackson can create it through its implicit no-argument constructor without an
	 * enclosing instance.
	 */
	@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, fieldVisibility=JsonAutoDetect.Visibility.ANY, isGetterVisibility=JsonAutoDetect.Visibility.NONE)
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class PaymentsJResult {
	}
}
