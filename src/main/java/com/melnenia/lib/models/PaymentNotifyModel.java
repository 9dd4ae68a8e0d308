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
	private PaymentNotifyParams sentParams;
	private PaymentNotifyRestWrapper restWrapper;
	public static PaymentNotifyModel getInstance(){
		if (instance == null){
			instance = new PaymentNotifyModel();
		}		
		return instance;		
	}
	private PaymentNotifyModel(){	        
	}

	private PaymentNotifyRestWrapper getRestWrapper() {
		if (restWrapper == null) {
			restWrapper = new PaymentNotifyRestWrapper(context, params.getLogin(), params.getPassword(),
				new PaymentNotifyRestWrapper.PaymentNotifyRestWrapperIntf(){
					@Override
					public void onSuccess() {
						// Params that came while the request ran are sent now instead; else clearing
						// params lets the same params be sent again after a completed request.
						if (sendNewParams()) return;
						params = null;
						callback.onSuccess();
					}

					@Override
					public void onProcessError(String errorMessage) {
						if (sendNewParams()) return;
						params = null;
						callback.onError(errorMessage);
					}

					@Override
					public void onAuthError(String error) {
						if (sendNewParams()) return;
						params = null;
						callback.onAuthError(error);
					}
				}
			);
		}
		restWrapper.updateContextAndAuthData(context, params.getLogin(), params.getPassword());
		return restWrapper;
	}

	private boolean sendNewParams() {
		if (params == sentParams) return false;
		sentParams = params;
		getRestWrapper().PaymetNotifyProcess(params);
		callback.onSend();
		return true;
	}


	public void paymentNotify(Context context, PaymentNotifyCallback callback,  PaymentNotifyParams params){
			setContext(context);
			setCallback(callback);
			// Equal params repeated while a request is pending are ignored, so a duplicate
			// notification is not sent.
			if (this.params == null  || ! this.params.equals(params) ) {
				this.params = params;
				paymentNotifyRequest();
			}
	}
						
	private void paymentNotifyRequest(){										
		// While busy, the new params are kept and sent when the running request ends.
		if (!getRestWrapper().inProgress()){													
			sentParams = params;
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
