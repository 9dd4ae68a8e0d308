/*
 * Runs one login request at a time through a single shared instance: auth starts an
 * AuthorizationAsyncTask with the login, password and time-zone offset, and the task reports back
 * through the RestResult methods. On success the session key from the Authorization result is
 * stored via Global before the caller's Callback is told. Either outcome clears the running flag
 * so that another auth can start.
 */
package com.melnenia.lib.models;

import android.content.Context;
import android.os.Handler;

import com.melnenia.lib.beans.Authorization;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.asynctask.AuthorizationAsyncTask;
import com.melnenia.lib.utils.Utils;

/**
 * Класс для процесса авторизации.
 *
 */
public class AuthModel implements RestResult {

	/**
	 * Static guard: a call to auth made while a request is running starts nothing.
	 */
	private static volatile boolean isRunning = false;

	private static AuthModel instance = new AuthModel();


	private String currentLogin; //текущий login
	private String currentPsw; //текущий пароль
	private Callback callback;
	Context context;

	private Authorization authResult; //результат авторизации

	public static AuthModel getInstance(){
		return instance;
	}

	private AuthModel(){
	}


	/**
	 * Фача для вызова авторизации.
	 *
	 * @param login логин
	 * @param password пароль
	 * @param context
	 * @param callback
	 */
	public void auth(String login, String password, Context context, Callback callback){
		// Context and callback are replaced even while a request is running, so that request's
		// outcome goes to the most recent caller, and the newer login and password are ignored.
		this.context = context;
		this.callback = callback;

		if(!isRunning){
			isRunning = true;

			currentLogin = login;
			currentPsw = password;

			AuthorizationAsyncTask authorizationAsyncTask = new AuthorizationAsyncTask(context, this); 
			authorizationAsyncTask.setPassword(currentPsw);
			authorizationAsyncTask.setLogin(currentLogin);
			authorizationAsyncTask.setTimeZone(Utils.getOffsetTimeZone());
			authorizationAsyncTask.execute(new Handler[0]);
		}
	}

	/* (non-Javadoc)
	 * @see com.melnenia.lib.rest.RestResult#error(java.lang.Object, int, java.lang.String, java.lang.Object)
	 */
	@Override
	public void error(Object sender, int errcode, String text, Object result)  {
		callback.error(text);
		isRunning = false;
	}

	/* (non-Javadoc)
	 * @see com.melnenia.lib.rest.RestResult#success(java.lang.Object, int, java.lang.Object)
	 */
	@Override
	public void success(Object sender, int errcode, Object result) {
	            // Assumes the task's result is an Authorization; the session key is saved before
	            // callback.success so the caller can rely on it.
	            authResult = (Authorization) result;

		    Global.setSessionKey(context, authResult.getSessionKey());

		    callback.success();
		    
		    isRunning = false;
	}

 
	/**
	 * Callback с результатом авторизации.
	 *
	 *
	 */

	public interface Callback {
            void success();
            void error(String error);
	}
}
