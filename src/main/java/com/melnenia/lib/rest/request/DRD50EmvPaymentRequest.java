/*
 * Posts an EMV payment to payment/process_datecs_emv with the default timeout and returns the
 * reply, read as PaymentResult, as a PaymentVerification result with the server's error code and
 * message.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.beans.Result;
import com.melnenia.lib.exception.ConnectException;
import com.melnenia.lib.exception.ReaderException;
import com.melnenia.lib.rest.result.PaymentResult;

public class DRD50EmvPaymentRequest extends BaseRequest {

	/**
	 * Non-final and static, so all instances share it, and each constructor call reads it once.
	 */
	protected static String METHOD = "payment/process_datecs_emv";
	
	public DRD50EmvPaymentRequest(Context context) {
		super(context, METHOD, TypeRequest.POST);
	}
	
	@Override
	protected Result<PaymentVerification> getResponse(String jsonText) {
		Result<PaymentVerification> result = new Result<PaymentVerification>();		
		PaymentResult jresult = getResult(jsonText, PaymentResult.class);
		if (jresult!=null) {
			result.setEntity(jresult.getData());
			result.setErrorCode(jresult.getError());
			result.setMessage(jresult.getMessage());
		}else{
			// -1 here means the reply could not be mapped; getValue uses -1 for ReaderException
			// and 1 for ConnectException.
			result.setErrorCode(-1);			
		}
		return result;
	}
	
	@Override
	public Result<PaymentVerification> getValue() {
		Result<PaymentVerification> result = new Result<PaymentVerification>();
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
