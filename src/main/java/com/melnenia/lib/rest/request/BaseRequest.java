/*
 * Shared base for the REST calls. A subclass fixes the endpoint path and GET or POST in its
 * constructor, and callers fill the parameter set through addParam or setParams. The subclass's
 * getValue then calls sendRequest and hands the reply text to its getResponse, which uses
 * getResult to map the JSON onto a result class. The string constants are parameter keys shared by
 * the subclasses.
 */
package com.melnenia.lib.rest.request;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnenia.lib.beans.Result;
import com.melnenia.lib.exception.ConnectException;
import com.melnenia.lib.exception.ReaderException;
import com.melnenia.lib.json.JSONText;
import com.melnenia.lib.utils.Consts;
import com.melnenia.lib.utils.NetUtils;

import java.io.IOException;

public abstract class BaseRequest {	
    public static final String AMOUNT = "amount";
    public static final String Q = "q";    
    public static final String INN = "recipient_inn";
    public static final String CURRENCY = "currency";
    public static final String PHONE = "phone";
    public static final String NUMBER = "number";
    public static final String MSG = "msg";
    public static final String APP_VERSION = "app_version";
    public static final String TZ = "tz";
    public static final String OS = "os";
    public static final String KEY = "key";
    public static final String SIG = "sig";
    public static final String DID = "did";
    public static final String EMAIL = "email";
    public static final String PURCHASE = "purchase";
    public static final String DISCOUNT = "discount";
    public static final String DESCRIPTION = "description";
    public static final String ADD_FIELDS = "add_fields";
    public static final String TYPE = "type";
    public static final String SIGN = "sign";
    public static final String USE_FISCAL = "use_fiscal";
	public static final String DATA = "encrypted_data";
	public static final String OFFSET = "offset";
	public static final String WITHOUT_REFUNDS = "withoutRefunds";
	
	public static final String UUID = "uuid";
	public static final String LAT = "lat";
	public static final String LNG = "lng";
	public static final String SESSION = "session_key";
	public static final String OPERATION_TYPE = "operation_type";
	public static final String DATE = "date";
	public static final String LEN = "len";
	public static final String KCV = "kcv";
	public static final String EMV_SESSION = "esk";
	public static final String IMEI = "imei";
	public static final String DOL = "dol";
	public static final String TERM_ID = "term_id";
	public static final String FALLBACK = "fb";

	
	public enum TypeRequest {
		GET,
		POST
	}
	
	protected Context context;
	protected String method;
	/**
	 * Created empty for each instance; this is the object that sendRequest passes through addSig
	 * and then sends, so it must hold every parameter before getValue runs.
	 */
	protected Params params;
	protected TypeRequest typeRequest;
	

	public BaseRequest(Context context, String method, TypeRequest typeRequest) {
		this.context = context;
		this.method = method;
		this.typeRequest = typeRequest;
		this.params = new Params();
		
	}
	

	public Params getParams() {
		return params;
	}

	protected String sendRequest() throws ReaderException,
			ConnectException {
		// Uses Consts.TIME_OUT; a caller that needs a different limit calls the overload, as
		// DRD50MsrPaymentRequest does with Consts.TIME_OUT_PAY.
		return sendRequest(Consts.TIME_OUT);	
	}

	protected String sendRequest(int timeOut) throws ReaderException,
			ConnectException {
		String jsonResult = "";
		// addSig runs before either branch reads params.getParams(), so whatever it adds goes into
		// both the GET query and the POST body.
		params.addSig();
		switch (typeRequest) {
		case GET:
			// GET puts the parameters into the URL and calls NetUtils.get without timeOut, so the
			// limit applies only to POST.
			Uri uri = NetUtils.createGetUrl(context, method, params.getParams());
			jsonResult = NetUtils.get(uri.toString());
			break;
		case POST:
			// uri was declared in the GET case but is in scope for the whole switch block, so it
			// is assigned here without a new declaration.
			uri = NetUtils.createUrlPath(context, method)
					.build();
			String jsonParams = JSONText.createJsonText(params.getParams());
			jsonResult = NetUtils.post(uri.toString(), jsonParams, timeOut);
			break;
		}
		return jsonResult;
	}


	public void addParam(String name, String value) {
		params.addParam(name, value);
	}

	/**
	 * Replaces the whole set, so parameters added earlier through addParam are dropped.
	 */
	public void setParams(Params params) {
		this.params = params;
	}	
	
	public String getMethod(){
		return method;
	}
	
	/**
	 * Builds a new ObjectMapper for each call; any parse, mapping or I/O failure is printed and
	 * turned into null, which the subclasses read as error code -1. Both Jackson exceptions extend
	 * IOException, so they must be caught before it.
	 */
	protected <T> T getResult(String jsonText, Class<T> valueType) {
		try {
			return new ObjectMapper().readValue(jsonText, valueType);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;		
	}
	
	/**
	 * Every subclass in the package overrides both with one concrete entity type: getValue sends
	 * the request, and getResponse parses the reply text.
	 */
	abstract public <T> Result<T> getValue();
	abstract protected <T> Result<T> getResponse(String jsonText);

}
