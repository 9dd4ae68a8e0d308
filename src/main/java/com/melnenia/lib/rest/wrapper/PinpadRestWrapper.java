/*
 * Holds the shared request logic for pinpad readers and leaves the send methods of
 * PinpadRestWrapperIntf to subclasses; the protected helpers here take an already built task. Each
 * helper records the request kind in status before sending, and onSuccess switches on it to cast
 * the result and call PinpadRestWrapperCallback. Refunds and advices take a fresh uuid, and
 * payment and key-loading results also report terminal capabilities when their tc is six
 * characters.
 */
package com.melnenia.lib.rest.wrapper;

import android.content.Context;

import com.melnenia.lib.beans.Client;
import com.melnenia.lib.beans.Order;
import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.reader.BasePinpadReader;
import com.melnenia.lib.rest.asynctask.BasePaymentAsyncTask;
import com.melnenia.lib.rest.asynctask.BaseRefundAsyncTask;
import com.melnenia.lib.rest.result.PinpadSessionKeyLoadingResult;
import com.melnenia.lib.utils.encrypt.Base64;

public abstract class PinpadRestWrapper extends BaseRestWrapper implements PinpadRestWrapperIntf {

	private PinpadRestWrapperCallback intf;

	/**
	 * These values are this class's own and differ from DRD50RestWrapper's for the same names.
	 */
	public static final int NONE = 0;
	public static final int KEY_FIRMWARE_SENDED = 5;
	public static final int PROCESS_SENDED = 3;
	public static final int FINAL_ADVICE_SENDED = 4;
	public static final int REFUND_SENDED = 10;
	public static final int ERROR = 100;

	private int status = NONE;
	
	
	public PinpadRestWrapper(Context context, String login, String password, PinpadRestWrapperCallback intf) {
		super(context, login, password);
		this.intf = intf;
	}

	public void refresh() {
		status = NONE;
	}
	
	protected void sendProcessPaymentWithTask(BasePaymentAsyncTask task, String dol, String did, String kcv, BasePinpadReader.TransactionMethod transactionMethod, byte[] signature) {
		status = PROCESS_SENDED;
		Order order = Global.getOrder(context); 
		Client client = Global.getClient(context);
		
		task.setDOLList(dol);
		task.setTerminalSerialNumber(did);
		if (kcv != null) task.setKcv(kcv);
		if (signature != null) task.setSignature(Base64.encodeBytes(signature));

		// NFC and ICC payments are sent without an amount; any other method gets the order's
		// amount through prepareExecutePaymentTask.
		if (transactionMethod == BasePinpadReader.TransactionMethod.NFC || transactionMethod == BasePinpadReader.TransactionMethod.ICC) {
	    	executePaymentTask(task, client, order, Global.getUuid(context));	    	
		} else {
	    	prepareExecutePaymentTask(task, client, order, Global.getUuid(context));	    	
		}	
	}
	
	protected void sendAdviceWithTask(BasePaymentAsyncTask task, String dol, String did) {
		status = FINAL_ADVICE_SENDED;
		
		// The advice gets a new uuid rather than the payment's, and no OS or app version.
		Global.updateUuid(context);
		task.setUUID(Global.getUuid(context));
		task.setSessionKey(Global.getSessionKey(context));
		task.setDOLList(dol);
		task.setTerminalSerialNumber(did);
		executeTask(task);
	}

	protected void sendRefundMsrWithTask(BaseRefundAsyncTask task, String dol, String did, String kcv, String description, String number, Double amount, byte[] signature) {
		// Only the MSR refund carries an amount; the EMV refund goes out without one.
		task.setAmount(amount);
		
		sendRefund(task, dol, did, kcv, description, number, signature);
	}
	
	protected void sendRefundEmvWithTask(BaseRefundAsyncTask task, String dol, String did, String kcv, String description, String number, byte[] signature) {
		sendRefund(task, dol, did, kcv, description, number, signature);
	}
	
	private void sendRefund(BaseRefundAsyncTask task, String dol, String did, String kcv, String description, String number, byte[] signature) {
		status = REFUND_SENDED;
		
		Global.updateUuid(context);
		task.setUUID(Global.getUuid(context));
		task.setSessionKey(Global.getSessionKey(context));
		task.setDescription(description);
		task.setNumberTransaction(number);
		task.setDOLList(dol);
		task.setTerminalSerialNumber(did);
		if (kcv != null) task.setKcv(kcv);
		if (signature != null) task.setSignature(Base64.encodeBytes(signature));
		addOsAndVersionToTask(task);
		executeTask(task);		
	}
	
	protected void sendKeyLoadingWithTask(BasePaymentAsyncTask task, String did) {
		// Key loading uses no uuid, order or client data.
		status = KEY_FIRMWARE_SENDED;	
		task.setSessionKey(Global.getSessionKey(context));
		task.setTerminalSerialNumber(did);
    	executeTask(task);
	}
	
	private <T> T convert(Object obj) {
		return (T) obj;
	}

	@Override
	protected void onError(Object sender, int errCode, String errorMessage,	Object obj) {
		// Errors on the advice are swallowed, leaving status unchanged.
		if (status != FINAL_ADVICE_SENDED) {	
			PaymentVerification answer = null;
			// The server's answer is passed on only for payment or refund errors that carry a
			// PaymentVerification; otherwise the callback gets null.
			if ((status == PROCESS_SENDED || status == REFUND_SENDED) && obj != null && obj instanceof PaymentVerification) {
				answer = (PaymentVerification)obj;
			}
			intf.onError(errorMessage, answer);
			status = ERROR;
		}
	}
	
	protected void checkTerminalCapabilities(String tc) {
		// Only a value of exactly six characters is forwarded; null or any other length, say five,
		// is dropped silently.
		if (tc != null && tc.length() == 6) intf.onTerminalCapabilities(tc);
	}

	@Override
	protected void onSuccess(Object sender, int errCode, Object obj) {
		switch (status) {
		case PROCESS_SENDED:
			PaymentVerification data = convert(obj);
			if (data != null){
				// Capabilities are reported before the payment result.
				checkTerminalCapabilities(data.getTc());
				intf.onProcessReturned(data);
			}
			break;
		case REFUND_SENDED:
			data = convert(obj);
			if (data != null){
				intf.onRefundReturned(data);
			}
			break;
		case KEY_FIRMWARE_SENDED:
			PinpadSessionKeyLoadingResult kfdata = convert(obj);
			if (kfdata != null){
				checkTerminalCapabilities(kfdata.getTc());
				intf.onKeyLoadingReturned(kfdata.getSk(), kfdata.getKcv());
			}
			break;
		default:
			// Success on the advice, or in NONE or ERROR, resets status to NONE without a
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
}
