/*
 * Posts the EMV init call and maps its reply, read as DRD50EmvInitResult, into a Result holding
 * DRD50EmvInitData, an error code and a message.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;

import com.melnenia.lib.beans.DRD50EmvInitData;
import com.melnenia.lib.beans.Result;
import com.melnenia.lib.exception.ConnectException;
import com.melnenia.lib.exception.ReaderException;
import com.melnenia.lib.rest.result.DRD50EmvInitResult;

public class DRD50EmvInitRequest extends BaseRequest {

	/**
	 * A non-final static that the constructor reads, so a new value reaches only requests built
	 * after the change.
	 */
	protected static String METHOD = "payment/init_datecs_emv";
	
	public DRD50EmvInitRequest(Context context) {
		super(context, METHOD, TypeRequest.POST);
	}
	
	@Override
	protected Result<DRD50EmvInitData> getResponse(String jsonText) {
		Result<DRD50EmvInitData> result = new Result<DRD50EmvInitData>();		
		DRD50EmvInitResult jresult = getResult(jsonText, DRD50EmvInitResult.class);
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
	public Result<DRD50EmvInitData> getValue() {
		Result<DRD50EmvInitData> result = new Result<DRD50EmvInitData>();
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
