package com.melnenia.lib.models;

import android.content.Context;

import com.melnenia.lib.rest.params.PaymentNotifyParams;
import com.melnenia.lib.rest.wrapper.PaymentNotifyRestWrapper;

/**
 *
 * Модель для запроса платежного уведомления
 */
public class PaymentNotifyModel {
	
	/**
	 * Lazily created without synchronization, so it must be reached from one thread.
	 */
	private static PaymentNotifyModel instance;
	private Context context;	
	private PaymentNotifyCallback callback;
	private PaymentNotifyParams params;
	private PaymentNotifyRestWrapper wrapperCallback;
	public static PaymentNotifyModel getInstance(){
		if (instance == null){
			instance = new PaymentNotifyModel();
		}		
		return instance;		
	}
	private PaymentNotifyModel(){	        
	}

	private PaymentNotifyRestWrapper getRestWrapper() {
		if (wrapperCallback == null) {
			wrapperCallback = new PaymentNotifyRestWrapper(context, params.getLogin(), params.getPassword(),
				new PaymentNotifyRestWrapper.PaymentNotifyRestWrapperIntf(){
					@Override
					public void onSuccess() {
						// Clearing params lets the same params be sent again after a completed
						// request.
						params = null;
						callback.onSuccess();
					}

					@Override
					public void onProcessError(String errorMessage) {
						params = null;
						callback.onError(errorMessage);
					}

					@Override
					public void onAuthError(String error) {
						callback.onAuthError(error);
					}
				}
			);
		}
		return wrapperCallback;
	}


	public void paymnetNotify(Context context, PaymentNotifyCallback callback,  PaymentNotifyParams params){
			setContext(context);
			setCallback(callback);
			// Equal params repeated while a request is pending are ignored, so a duplicate
			// notification is not sent.
			if (this.params == null  || ! this.params.equals(params) ) {
				this.params = params;
				paymnetNotifyRequest();
			}
	}
						
	private void paymnetNotifyRequest(){										
		// While busy, the new params are kept but no request is sent and onSend is not called.
		if (!getRestWrapper().inProgress()){													
			getRestWrapper().PaymetNotifyProcess(params);
			callback.onSend();
		}	
	}
	
	public void setCallback(PaymentNotifyCallback callback) {
		this.callback = callback;
	}
	public void setContext(Context context) {		
		this.context = context;
	}

	/**
	 * Callback для получения инфы из модели по запросу на платежное уведомление
	 *
	 *
	 */
	public interface PaymentNotifyCallback{		
		void onSend();
		void onSuccess();
		void onError(String errorMessage);
		void onAuthError(String error);
	}


}
