/*
 * Posts an EMV refund to payment/refund_datecs_emv and maps the reply into a PaymentVerification
 * result with the server's error code and message.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.beans.Result;
import com.melnenia.lib.exception.ConnectException;
import com.melnenia.lib.exception.ReaderException;
import com.melnenia.lib.rest.result.RefundResult;

public class DRD50EmvRefundRequest extends BaseRequest {

	private static final String METHOD = "payment/refund_datecs_emv";
	
	
	public DRD50EmvRefundRequest(Context context) {
		super(context, METHOD, TypeRequest.POST);
	}
	
	@Override
	protected Result<PaymentVerification> getResponse(String jsonText) {
		Result<PaymentVerification> result = new Result<PaymentVerification>();		
		// Refund replies are read as RefundResult, whose data fills the same PaymentVerification
		// entity that the payment requests return.
		RefundResult jresult = getResult(jsonText, RefundResult.class);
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
