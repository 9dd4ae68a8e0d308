/*
 * Posts to payment/notify and maps the reply, read as PaymentNotifyJResult, into a Result holding
 * PaymentNotifyResult. RestAsyncTaskFactory has no constant for this path, so create returns null
 * for it.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;

import com.melnenia.lib.beans.Result;
import com.melnenia.lib.exception.ConnectException;
import com.melnenia.lib.exception.ReaderException;
import com.melnenia.lib.rest.result.PaymentNotifyJResult;
import com.melnenia.lib.rest.result.PaymentNotifyResult;

public class PaymentNotifyRequest extends BaseRequest {
	
	private static final String METHOD = "payment/notify";
	
	
	public PaymentNotifyRequest(Context context) {
		super(context, METHOD, TypeRequest.POST);
	}
	
	@Override
	protected Result<PaymentNotifyResult> getResponse(String jsonText) {
		Result<PaymentNotifyResult> result = new Result<PaymentNotifyResult>();		
		// A null jresult means the reply could not be mapped, and it becomes code -1.
		PaymentNotifyJResult jresult = getResult(jsonText, PaymentNotifyJResult.class);
		if (jresult!=null) {
			result.setEntity(jresult.getData());
			result.setErrorCode(jresult.getError());
			result.setMessage(jresult.getMessage());
		}else{
			result.setErrorCode(-1);			
		}
		return result;
	}
	
	@Override
	public Result<PaymentNotifyResult> getValue() {
		Result<PaymentNotifyResult> result = new Result<PaymentNotifyResult>();
		try {
			String json = sendRequest();
			result = getResponse(json);
		} catch (ReaderException e) {
			// Send failures keep the result created above: -1 for ReaderException, 1 for
			// ConnectException.
			e.printStackTrace();
			result.setErrorCode(-1);
		} catch (ConnectException e) {
			e.printStackTrace();
			result.setErrorCode(1);
		}
		return result;
	}
	
	

}
