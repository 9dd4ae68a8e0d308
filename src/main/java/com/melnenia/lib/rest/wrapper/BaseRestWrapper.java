/*
 * Runs one REST async task at a time for a subclass and routes its outcome to the subclass hooks.
 * executeTask cancels a still-running task and caches the new task's method and params. When an
 * error arrives with code 401, the session key is cleared, AuthModel logs in again with the stored
 * login and password, and on success the cached request is rebuilt and replayed once. A 401 on the
 * replay, a 401 whose method the factory cannot build, or a failed login goes to onAuthError
 * instead, and every other error goes to onError.
 */
package com.melnenia.lib.rest.wrapper;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.melnenia.lib.beans.Client;
import com.melnenia.lib.beans.Order;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.models.AuthModel;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.asynctask.BaseRestAsyncTask;
import com.melnenia.lib.rest.asynctask.RestAsyncTaskFactory;
import com.melnenia.lib.rest.request.Params;
import com.melnenia.lib.utils.Utils;

public abstract class BaseRestWrapper implements RestResult {

	private String login;
	private String password;
	
	protected final static String error_server_answer_format_exception = "Ошибка сервера.";
	
	protected Context context;
	protected BaseRestAsyncTask<?, ?> mTask;
	private String cacheMethod;
	private Params cacheParams;
	private boolean cacheReplayed;
	
	
	public BaseRestWrapper(Context context, String login, String password) {
		super();		
		updateContextAndAuthData(context, login, password);
	}
	
	public void updateContextAndAuthData(Context context, String login, String password) {
		this.context = context;
		this.login = login;
		this.password = password;
	}
	
	
	public boolean inProgress() {
		// A task that is still PENDING counts as not in progress.
		return mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING;
	}
	
	protected void prepareExecutePaymentTask(BaseRestAsyncTask<?, ?> task, Client client, Order order, String uuid) {
		// Only this path sets the amount; executePaymentTask called directly leaves it unset.
		task.setAmount(order.getAmount());
		executePaymentTask(task, client, order, uuid);
	}
	
	protected void executePaymentTask(BaseRestAsyncTask<?, ?> task, Client client, Order order, String uuid) {
		task.setDiscount(order.getDiscount());
		task.setSessionKey(Global.getSessionKey(context));
		addOsAndVersionToTask(task);
		if (!TextUtils.isEmpty(client.getPhone())) task.setPhoneClient(client.getPhone());
		if (!TextUtils.isEmpty(client.getEmail())) task.setEmailClient(client.getEmail());
		task.setDescription(order.getDescription());
        task.setIMEI(Utils.getImei());
        task.setUUID(uuid);
		executeTask(task);
	}
	
	protected void addOsAndVersionToTask(BaseRestAsyncTask<?, ?> task) {
		task.setOs("android");
		task.setAppVersion("SDK/3.1");
	}
	
	protected void executeTask(BaseRestAsyncTask<?, ?> task) {
		// The previous request is cancelled before mTask is replaced, so inProgress reflects only
		// the new task.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) mTask.cancel(true);
		mTask = task;
		cacheMethod = task.getMethod();
		cacheParams = task.getParams();
		// Method and params are cached for a replay after re-login, and the flag is reset so the
		// new request may be replayed once.
		cacheReplayed = false;
		task.execute();		
	}
	
	private void executeCacheTask() {
		BaseRestAsyncTask<?, ?> task = RestAsyncTaskFactory.create(context, cacheMethod, this);
		task.setParams(cacheParams);
		task.setSessionKey(Global.getSessionKey(context));
		executeTask(task);
		// Must follow executeTask, which resets this flag to false; setting it first would let
		// every replay trigger another login.
		cacheReplayed = true;
	}
		
	
	// returns: true - если обработан код смены сессии, иначе - false	
	private boolean CheckSessionTimeout(int errCode){
	    boolean res = false;
	    if (errCode == 401) {
	        Global.setSessionKey(context, null);
	        // The task is built only to test that the factory knows the cached method; it is never
	        // executed.
	        BaseRestAsyncTask<?, ?> task = RestAsyncTaskFactory.create(context, cacheMethod, this);
	        // Проверять авторизацией можно только модель, у которой подготовлен метод "аутезификация";
	        // a 401 on the replayed request ends it instead of logging in again.
	        if(task != null && !cacheReplayed){
	        	auth();
	        } else{
	        	onAuthError("Сессия завершена. Необходима повторная авторизация.");
	    	}
	        res = true;
	    }
	    return res;
	}

	private void auth(){
	    AuthModel.getInstance().auth(login, password, context, new AuthModel.Callback() {       
	        @Override
	        public void success(){
	            BaseRestWrapper.this.executeCacheTask();                     
	        }
	        
	        @Override
	        public void error(String errorMessage){
	        	BaseRestWrapper.this.onAuthError(errorMessage);
	        }
	        
	    });
	}
	
	protected abstract void onError(Object sender, int errCode, String errorMessage, Object obj);
	protected abstract void onSuccess(Object sender, int errCode, Object obj);	
	protected abstract void onAuthError(String errorMessage);
	
	@Override
	public void error(Object sender, int errCode, String errorMessage, Object obj) {
		// A 401 is handled here and never reaches onError.
		if (!CheckSessionTimeout(errCode)){
			onError(sender, errCode, errorMessage, obj);
		}
	}
	
	@Override
	public void success(Object sender, int errCode, Object obj) {
		onSuccess(sender, errCode, obj);
	}	
	
}
