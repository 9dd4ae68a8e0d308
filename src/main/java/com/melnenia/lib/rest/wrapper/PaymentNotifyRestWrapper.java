/*
 * Sends a notification request carrying phone, email and transaction number, and maps its outcome
 * to one PaymentNotifyRestWrapperIntf callback.
 */
package com.melnenia.lib.rest.wrapper;

import android.content.Context;

import com.melnenia.lib.logic.Global;
import com.melnenia.lib.rest.asynctask.PaymentNotifyAsyncTask;
import com.melnenia.lib.rest.params.PaymentNotifyParams;

public class PaymentNotifyRestWrapper extends BaseRestWrapper {

	private PaymentNotifyRestWrapperIntf intf;
	
	
	public PaymentNotifyRestWrapper(Context context, String login, String password, PaymentNotifyRestWrapperIntf intf) {
		super(context, login, password);
		this.intf = intf;
	}

	 
	
	/**
	 * Phone and email are set even when empty or null, and no OS, app version or uuid is added.
	 */
	public void PaymetNotifyProcess(PaymentNotifyParams paymentNotifyParams){
		PaymentNotifyAsyncTask task = new PaymentNotifyAsyncTask(context, this);
	    task.setSessionKey(Global.getSessionKey(context));
	    task.setPhoneClient(paymentNotifyParams.getPhone());
	    task.setEmailClient(paymentNotifyParams.getEmail());
	    task.setTransactionNumber(paymentNotifyParams.getNumber());
	    executeTask(task);
	}
	
	
	
	
	@Override
	protected void onError(Object sender, int errCode, String errorMessage, Object obj) {
		// Gets every failure except a 401, which BaseRestWrapper turns into a re-login and replay.
		intf.onProcessError(errorMessage);
		
	}

	@Override
	protected void onSuccess(Object sender, int errCode, Object obj) {
		// The server's result object is discarded.
		intf.onSuccess();
	}

	@Override
	protected void onAuthError(String errorMessage) {
		intf.onAuthError(errorMessage);		
	}
	
	
	
	public interface PaymentNotifyRestWrapperIntf {
		
		public void onProcessError(String errorMessage);
		public void onAuthError(String errorMessage);
		public void onSuccess();
		
	}	

}
