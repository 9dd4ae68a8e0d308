/*
 * Sends the login call to auth/login and turns the JSON reply into a Result carrying an
 * Authorization, an error code and a message.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;

import com.melnenia.lib.beans.Authorization;
import com.melnenia.lib.beans.Result;
import com.melnenia.lib.exception.ConnectException;
import com.melnenia.lib.exception.ReaderException;
import com.melnenia.lib.rest.result.AuthorizationResult;

/**
 * Login request sent as POST, so every parameter, password included, goes into the JSON body and
 * none into the URL.
 */
public class AuthorizationRequest extends BaseRequest {
	/**
	 * APP_VERSION and OS hide BaseRequest's constants of the same name and text, and TIMEZONE has
	 * the same text as BaseRequest.TZ, so either set of names fills the same parameter.
	 */
	public static final String APP_VERSION = "app_version";
	public static final String TIMEZONE = "tz";
	public static final String OS = "os";
	public static final String PID = "pid";

	public static final String LOGIN = "login";
	public static final String PASSWORD = "password";
	public static final String READER_TYPE = "rt";
	

	
	private static final String METHOD = "auth/login";
	
	public AuthorizationRequest(Context context) {
		super(context, METHOD, TypeRequest.POST);
	}
	
	
	@Override
	protected Result<Authorization> getResponse(String jsonText) {
		Result<Authorization> result = new Result<Authorization>();		
		AuthorizationResult jresult = getResult(jsonText, AuthorizationResult.class);
		if (jresult!=null) {
			result.setEntity(jresult.getData());
			result.setErrorCode(jresult.getError());
			result.setMessage(jresult.getMessage());
		}else{
			// Reply text that Jackson could not map to AuthorizationResult leaves no entity and
			// sets code -1.
			result.setErrorCode(-1);			
		}
		return result;
	}
	
	@Override
	public Result<Authorization> getValue() {
		Result<Authorization> result = new Result<Authorization>();
		try {
			String json = sendRequest();
			result = getResponse(json);
		} catch (ReaderException e) {
			e.printStackTrace();
			result.setErrorCode(-1);
		} catch (ConnectException e) {
			e.printStackTrace();
			result.setErrorCode(1);
		}
		return result;
	}

}
