/*
 * Drives a card reader's EMV and magnetic-stripe operations against the server and reports each
 * answer through DRD50RestWrapperIntf. Each send method records in status which request is in
 * flight, and onSuccess switches on that value to cast the result and pick the callback. sendInit
 * must succeed first, since the EMV payment, final advice and refund read a key from its init
 * data; sendProcessPayment does nothing while status is NONE, and sendFinalAdvice only runs right
 * after a payment was sent. A fallback flag set by setFallback is carried by the next
 * magnetic-stripe request and then cleared.
 */
package com.melnenia.lib.rest.wrapper;

import android.app.Activity;
import android.content.Context;

import com.melnenia.lib.beans.Client;
import com.melnenia.lib.beans.DRD50EmvInitData;
import com.melnenia.lib.beans.Order;
import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.rest.asynctask.DRD50EmvFinalAdviceAsyncTask;
import com.melnenia.lib.rest.asynctask.DRD50EmvInitAsyncTask;
import com.melnenia.lib.rest.asynctask.DRD50EmvPaymentAsyncTask;
import com.melnenia.lib.rest.asynctask.DRD50EmvRefundAsyncTask;
import com.melnenia.lib.rest.asynctask.DRD50MsrPaymentAsyncTask;
import com.melnenia.lib.rest.asynctask.DRD50MsrRefundAsyncTask;
import com.melnenia.lib.utils.encrypt.Base64;

public class DRD50RestWrapper extends BaseRestWrapper {


	public static final int NONE = 0;
	public static final int INIT_SENDED = 1;
	public static final int PROCESS_SENDED = 3;
	public static final int FINAL_ADVICE_SENDED = 5;
	public static final int REFUND_SENDED = 9;
	public static final int MSR_PROCESS_SENDED = 20;
	public static final int MSR_REFUND_SENDED = 22;
	public static final int ERROR = 100;

	private DRD50RestWrapperIntf intf;
	private DRD50EmvInitData initData;
	private String procesPaymentEncData;
	
	private PaymentVerification processData;
	private PaymentVerification refundData;
		
	/**
	 * Set before each request is sent and read when its answer arrives; only one request is
	 * tracked at a time.
	 */
	private int status = NONE;
	/**
	 * One-shot: the next MSR payment or refund sends it and clears it, and an EMV payment or
	 * refund clears it unsent.
	 */
	private boolean isNextMsrFallback = false;
	
	public void setFallback() {
		isNextMsrFallback = true;
	}
	
	public void setintf(DRD50RestWrapperIntf intf) {
		this.intf = intf;
	}

	public int getStatus() {
		return status;
	}
	
	public PaymentVerification getResult() {
		return processData;
	}

	/**
	 * Leaves the fallback flag untouched.
	 */
	public void refresh() {
		status = NONE;
		initData = null;
		processData = null;
		refundData = null;
	}
	
	public DRD50RestWrapper(Context context, String login,
			String password) {
		super(context, login, password);
	}

	public void sendInit(final String msg, final String key, final String operationType, final String termId) {
		// Status is set on the calling thread, before the task exists; context must be an
		// Activity, because the task is built and executed on its UI thread.
		status = INIT_SENDED;
		
		((Activity)context).runOnUiThread(new Runnable() {
		     public void run() {
		    	DRD50EmvInitAsyncTask task = new DRD50EmvInitAsyncTask(DRD50RestWrapper.this.context,
		    			DRD50RestWrapper.this);
		 		task.setSessionKey(Global.getSessionKey(context));
		 		task.setMsg(msg);
		 		task.setKey(key);
		 		task.setTermId(termId);
		 		task.setOperation(operationType);
				DRD50RestWrapper.this.executeTask(task);
		     }
		});				
	}
	
	
	/**
	 * Оплата EMV картой
	 */
	public void sendProcessPayment(String encData) {
		isNextMsrFallback = false;
		// Any status but NONE lets the payment go out, so it needs init data from an earlier init
		// success.
		if(status != NONE){
			status = PROCESS_SENDED;
			procesPaymentEncData = encData;
			DRD50EmvPaymentAsyncTask task = new DRD50EmvPaymentAsyncTask(context, this);
			Order oder = Global.getOrder(context);
			Client client = Global.getClient(context);
			task.setEncryptedData(encData);
			task.setEmvSessionKey(initData.getEsk());
	        if (client.getSignature() != null){
	        	task.setSignature(Base64.encodeBytes(client.getSignature()));
	        }
			// Unlike sendMsrProcess, this path sets no amount on the task.
			executePaymentTask(task, client, oder, Global.getUuid(context));
		}
	}	
		
	/**
	 * Оповещение об оплате EMV картой
	 */
	public void sendFinalAdvice(String encData) {
		// Called in any other state, the advice is dropped without a callback.
		if (status == PROCESS_SENDED) {
			status = FINAL_ADVICE_SENDED;
			DRD50EmvFinalAdviceAsyncTask task = new DRD50EmvFinalAdviceAsyncTask(context, DRD50RestWrapper.this);
			// A fresh uuid is taken so the advice does not reuse the payment's one.
			Global.updateUuid(context);
			task.setUUID(Global.getUuid(context));
			task.setSessionKey(Global.getSessionKey(context));
			task.setEncryptedData(encData);
			task.setEmvSessionKey(initData.getEsk());
			executeTask(task);	            
		}		
	}
		
	/**
	 * Возврат
	 * @param encData
	 * @param description
	 * @param number
	 */
	public void sendRefund(String encData, String description, String number) {
		isNextMsrFallback = false;
		status = REFUND_SENDED;
		
		sendRefund_(encData, description, number);
	}
	
	private void sendRefund_(String encData, String desctiption, String number){
		DRD50EmvRefundAsyncTask task = new DRD50EmvRefundAsyncTask(context, this);
		Global.updateUuid(context);
		task.setUUID(Global.getUuid(context));
		task.setSessionKey(Global.getSessionKey(context));
		task.setDescription(desctiption);
		task.setEncryptedData(encData);
		task.setNumberTransaction(number);		
		task.setEmvSessionKey(initData.getEsk());
		addOsAndVersionToTask(task);
		executeTask(task);
	}

	
	/**
	 * MSR
	 */
	public void sendMsrRefund(String encData, String desctiption, String number, Double amount) {
		status = MSR_REFUND_SENDED;
		DRD50MsrRefundAsyncTask task = new DRD50MsrRefundAsyncTask(context, this);
		Global.updateUuid(context);
		task.setUUID(Global.getUuid(context));
		task.setSessionKey(Global.getSessionKey(context));
		task.setDescription(desctiption);
		task.setEncryptedData(encData);
		task.setAmount(amount);
		task.setNumberTransaction(number);	
		task.setFallback(isNextMsrFallback);
		isNextMsrFallback =false;
		addOsAndVersionToTask(task);
		executeTask(task);
	}
	
	public void sendMsrProcess(String encData) {
		status = MSR_PROCESS_SENDED;
		DRD50MsrPaymentAsyncTask task = new DRD50MsrPaymentAsyncTask(context, this);
		task.setEncryptedData(encData);
		if (Global.getClient(context).getSignature() != null)
			task.setSignature(Base64.encodeBytes(Global.getClient(context).getSignature()));
		
		Order order = Global.getOrder(context);
	    Client client = Global.getClient(context);
		task.setFallback(isNextMsrFallback);
		isNextMsrFallback =false;    
	    // prepareExecutePaymentTask also sets the order's amount.
	    prepareExecutePaymentTask(task, client, order, Global.getUuid(context));
	}
		
	/**
	 * Unchecked cast; a wrong result type fails where the value is assigned to a typed variable.
	 */
	private <T> T convert(Object obj) {
		return (T) obj;
	}

	@Override
	protected void onError(Object sender, int errCode, String errorMessage, Object obj) {
		// Errors on the final advice are swallowed and leave status at FINAL_ADVICE_SENDED.
		if (status != FINAL_ADVICE_SENDED) {
			intf.onError(errorMessage);
			status = ERROR;
		}	
	}

	@Override
	protected void onSuccess(Object sender, int errCode, Object obj) {
		// A null result leaves the callback uncalled and status unchanged.
		switch (status) {
		case INIT_SENDED:
            initData = convert(obj);			
            if (initData != null) intf.onInitReturned(initData);
			break;
		case PROCESS_SENDED:
            processData = convert(obj);
            if (processData != null) {
				// cid "10" goes to onApplicationSelection, "fb" to onFallback with the message,
				// and anything else, null included, to onProcessReturned.
				if (processData.getCid() != null && processData.getCid().equals("10")){
					intf.onApplicationSelection(processData);
				} else if (processData.getCid() != null && processData.getCid().equals("fb")){
					intf.onFallback(processData.getMessage());
				} else{
					intf.onProcessReturned(processData);
				}
			}
			break;
		case REFUND_SENDED:
            refundData = convert(obj);
			if (refundData != null) intf.onRefundReturned(refundData);
			break;
		case MSR_PROCESS_SENDED:
			PaymentVerification msrProcessData = convert(obj);
			if (msrProcessData != null) intf.onMsrProcessReturned(msrProcessData);
			break;
		case MSR_REFUND_SENDED:
			PaymentVerification msrRefundData = convert(obj);
			if (msrRefundData != null) intf.onMsrRefundReturned(msrRefundData);
			break;
		default:
			// Success on the final advice, or in NONE or ERROR, resets status to NONE without a
			// callback.
			status = NONE;
			break;			
		}
	}

	@Override
	protected void onAuthError(String errorMessage) {
		intf.onAuthError(errorMessage);
		status = ERROR;
	}
	
	/**
	 * Интерфейс колбэка
	 */
	public interface DRD50RestWrapperIntf {
		/**
		 * onError fires for any failed request except the final advice, and both onError and
		 * onAuthError set status to ERROR after the call.
		 */
		public void onError(String msg);
		public void onInitReturned(DRD50EmvInitData data);
		public void onProcessReturned(PaymentVerification payment); //EMV
		public void onFallback(String msg);
		public void onRefundReturned(PaymentVerification payment); // EMV
		public void onApplicationSelection(PaymentVerification payment);
		public void onMsrProcessReturned(PaymentVerification payment); //Msr
		public void onMsrRefundReturned(PaymentVerification payment); // Msr
		public void onAuthError(String message);
	}
	
	
	}
