/*
 * Posts the final advice call to payment/finaladvice_datecs_emv and maps the reply, read as
 * PaymentResult, into a PaymentVerification result, also logging the server message under TAG.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;
import android.util.Log;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.beans.Result;
import com.melnenia.lib.exception.ConnectException;
import com.melnenia.lib.exception.ReaderException;
import com.melnenia.lib.rest.result.PaymentResult;

public class DRD50EmvFinalAdviceRequest extends BaseRequest {
    /**
     * An instance field, not a static one, set from the class's simple name and used as the log
     * tag in getResponse.
     */
    protected String TAG = DRD50EmvFinalAdviceRequest.class.getSimpleName();
	private static final String METHOD = "payment/finaladvice_datecs_emv";
	
	/**
	 * Each constant overrides getName to give its key; EMV_SESSION returns "esk", the same text as
	 * BaseRequest.EMV_SESSION.
	 */
	public enum NameParam {
		EMV_SESSION {
            public String getName() {return "esk";}
    }
	;
		public abstract String getName();
	}	
	
	
	public DRD50EmvFinalAdviceRequest(Context context) {
		super(context, METHOD, TypeRequest.POST);
	}
	
	
	/**
	 * Log.d is given the server message as text, so a reply without a message field logs "null".
	 */
	@Override
	protected Result<PaymentVerification> getResponse(String jsonText) {
		Result<PaymentVerification> result = new Result<PaymentVerification>();		
		PaymentResult jresult = getResult(jsonText, PaymentResult.class);
		if (jresult!=null) {
			result.setEntity(jresult.getData());
			result.setErrorCode(jresult.getError());
			result.setMessage(jresult.getMessage());
			Log.d(TAG, String.valueOf(jresult.getMessage()));
		}else{
			// Unmappable reply text gives -1 and skips the log call.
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
