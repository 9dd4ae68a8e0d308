/*
 * Posts an MSR payment to payment/process_datecs_msr and maps the reply, read as PaymentResult,
 * into a PaymentVerification result.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.beans.Result;
import com.melnenia.lib.exception.ConnectException;
import com.melnenia.lib.exception.ReaderException;
import com.melnenia.lib.rest.result.PaymentResult;
import com.melnenia.lib.utils.Consts;

public class DRD50MsrPaymentRequest extends BaseRequest {
	private static final String METHOD = "payment/process_datecs_msr";
	
	
	public DRD50MsrPaymentRequest(Context context) {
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
			// -1 when Jackson cannot map the reply.
			result.setErrorCode(-1);			
		}
		return result;
	}
	
	@Override
	public Result<PaymentVerification> getValue() {
		Result<PaymentVerification> result = new Result<PaymentVerification>();
		try {
			// Uses Consts.TIME_OUT_PAY instead of Consts.TIME_OUT, the default the other request
			// classes here rely on; since this request is POST, the limit is passed on to
			// NetUtils.post.
			String json = sendRequest(Consts.TIME_OUT_PAY);
			result = getResponse(json);
		} catch (ReaderException e) {
			// -1 for ReaderException, 1 for ConnectException.
			e.printStackTrace();
			result.setErrorCode(-1);
		} catch (ConnectException e) {
			e.printStackTrace();
			result.setErrorCode(1);
		}
		return result;
	}
	
	

}
