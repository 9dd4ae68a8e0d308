/*
 * Response of payment/init_datecs_emv, read by Jackson through its fields alone, since getter,
 * setter and is-getter detection are turned off; the getters exist only for callers. Keys not
 * declared here are skipped.
 */
package com.melnenia.lib.rest.result;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melnenia.lib.beans.DRD50EmvInitData;

/**
 * Ответ сервера {"error": код, "message": текст, "data": {...}} для payment/init_datecs_emv.
 */
@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, fieldVisibility=JsonAutoDetect.Visibility.ANY, isGetterVisibility=JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
public class DRD50EmvInitResult {

	private int error;
	private String message;
	/**
	 * Stays null when the response carries no data object, so check it before use.
	 */
	private DRD50EmvInitData data;

	public int getError() {
		return error;
	}

	public String getMessage() {
		return message;
	}

	public DRD50EmvInitData getData() {
		return data;
	}
}
