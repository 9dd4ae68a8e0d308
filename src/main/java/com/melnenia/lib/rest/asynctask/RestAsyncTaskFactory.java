/*
 * Maps an endpoint path string to a new async task that wraps the matching request type. Callers
 * pass the path, usually one of the constants below, along with a context and a RestResult
 * callback. create compares the path against the constants in turn and constructs the task whose
 * constant is equal. Besides login and the two payment-list paths, the constants form three
 * prefixed groups (DRD50, RP750X, QPOS), each with EMV and MSR payment and refund paths, an advice
 * path, and an init or key-loading path.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.rest.RestResult;

public class RestAsyncTaskFactory {
	/**
	 * The text of AUTH_METHOD and of the DRD50 constants matches the METHOD string of
	 * AuthorizationRequest and of the DRD50 request classes; the two are kept separately, so each
	 * of these paths is written twice.
	 */
	public static final String AUTH_METHOD = "auth/login";
	public static final String PAYMENTS_LIST_METHOD = "payment/list";
	public static final String PAYMENTS_LIST_METHOD_EX = "payment/listEx";

	public static final String DRD50_EMV_INIT_METHOD = "payment/init_datecs_emv";
	public static final String DRD50_EMV_PAYMENT_METHOD = "payment/process_datecs_emv";
	public static final String DRD50_EMV_REFUND_METHOD = "payment/refund_datecs_emv";
	public static final String DRD50_EMV_ADVICE_METHOD = "payment/finaladvice_datecs_emv";
	public static final String DRD50_MSR_PAYMENT_METHOD = "payment/process_datecs_msr";
	public static final String DRD50_MSR_REFUND_METHOD = "payment/refund_datecs_msr";

	public static final String RP750X_EMV_PAYMENT_METHOD = "payment/process_ingenico_emv";
	public static final String RP750X_EMV_REFUND_METHOD = "payment/refund_ingenico_emv";
	public static final String RP750X_EMV_ADVICE_METHOD = "payment/advice_ingenico_emv";
	public static final String RP750X_MSR_PAYMENT_METHOD = "payment/process_ingenico_msr";
	public static final String RP750X_MSR_REFUND_METHOD = "payment/refund_ingenico_msr";
	public static final String RP750X_KEY_LOADING_METHOD = "reader/ingenicoFirmwareSessionKey";
	
	public static final String QPOS_EMV_PAYMENT_METHOD = "payment/process_gardazo_emv";
	public static final String QPOS_EMV_REFUND_METHOD = "payment/refund_gardazo_emv";
	public static final String QPOS_EMV_ADVICE_METHOD = "payment/advice_gardazo_emv";
	public static final String QPOS_MSR_PAYMENT_METHOD = "payment/process_gardazo_msr";
	public static final String QPOS_MSR_REFUND_METHOD = "payment/refund_gardazo_msr";
	public static final String QPOS_KEY_LOADING_METHOD = "reader/gardazoFirmwareSessionKey";

	/**
	 * The nested conditional tests method.equals against every constant, as an exact,
	 * case-sensitive match; since all the constants differ, at most one can match and their order
	 * does not change the outcome. For example, "payment/refund_gardazo_msr" fails every earlier
	 * test and yields QPOSMsrRefundAsyncTask. A path with no constant, such as "payment/notify",
	 * falls through to null, which callers must check. method itself must be non-null because
	 * equals is called on it.
	 */
	public static BaseRestAsyncTask<?, ?> create(Context context, String method,
			RestResult callback) {
		return method.equals(AUTH_METHOD) ? new AuthorizationAsyncTask(context,
				callback) : (method.equals(PAYMENTS_LIST_METHOD)) ? new ListPaymentsAsyncTask(context,
				callback) : (method.equals(PAYMENTS_LIST_METHOD_EX)) ? new ListPaymentsExAsyncTask(context,
				callback) : (method.equals(DRD50_EMV_INIT_METHOD)) ? new DRD50EmvInitAsyncTask(
				context, callback) : (method.equals(DRD50_EMV_PAYMENT_METHOD)) ? new DRD50EmvPaymentAsyncTask(
				context, callback) : (method.equals(DRD50_EMV_REFUND_METHOD)) ? new DRD50EmvRefundAsyncTask(
				context, callback) : (method.equals(DRD50_EMV_ADVICE_METHOD)) ? new DRD50EmvFinalAdviceAsyncTask(context,
				callback) : (method.equals(DRD50_MSR_PAYMENT_METHOD)) ? new DRD50MsrPaymentAsyncTask(
				context, callback) : (method.equals(DRD50_MSR_REFUND_METHOD)) ? new DRD50MsrRefundAsyncTask(
				context, callback) : (method.equals(RP750X_EMV_PAYMENT_METHOD)) ? new RP750xEmvPaymentAsyncTask(
				context, callback) : (method.equals(RP750X_EMV_ADVICE_METHOD)) ? new RP750xEmvAdviceAsyncTask(
				context, callback) : (method.equals(RP750X_EMV_REFUND_METHOD)) ? new RP750xEmvRefundAsyncTask(
				context, callback) : (method.equals(RP750X_MSR_PAYMENT_METHOD)) ? new RP750xMsrPaymentAsyncTask(
				context, callback) : (method.equals(RP750X_MSR_REFUND_METHOD)) ? new RP750xMsrRefundAsyncTask(
				context, callback) : (method.equals(RP750X_KEY_LOADING_METHOD)) ? new RP750xKeyLoadingAsyncTask(
				context, callback) : (method.equals(QPOS_EMV_ADVICE_METHOD)) ? new QPOSEmvAdviceAsyncTask(context, callback) : 
				(method.equals(QPOS_EMV_PAYMENT_METHOD)) ? new QPOSEmvPaymentAsyncTask(context, callback) : 
					(method.equals(QPOS_EMV_REFUND_METHOD)) ? new QPOSEmvRefundAsyncTask(context, callback) : 
						(method.equals(QPOS_KEY_LOADING_METHOD)) ? new QPOSKeyLoadingAsyncTask(context, callback) : 
							(method.equals(QPOS_MSR_PAYMENT_METHOD)) ? new QPOSMsrPaymentAsyncTask(context, callback) : 
								(method.equals(QPOS_MSR_REFUND_METHOD)) ? new QPOSMsrRefundAsyncTask(context, callback) : 
									null;

	}

}
