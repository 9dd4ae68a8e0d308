/*
 * Jackson binds the auth/login response straight into the private fields, because the annotation
 * hides getters and setters from detection and makes fields of any visibility visible; unknown
 * keys are ignored.
 */
package com.melnenia.lib.rest.result;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melnenia.lib.beans.Authorization;

/**
 * Ответ сервера {"error": код, "message": текст, "data": {...}} для auth/login.
 */
@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, fieldVisibility=JsonAutoDetect.Visibility.ANY, isGetterVisibility=JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
public class AuthorizationResult {

	/**
	 * Stays at the int default of zero when the response has no error key.
	 */
	private int error;
	private String message;
	private Authorization data;

	public int getError() {
		return error;
	}

	public String getMessage() {
		return message;
	}

	public Authorization getData() {
		return data;
	}
}
