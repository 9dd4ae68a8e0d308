/*
 * Receives PinpadRestWrapper's results; onError's response is null unless a payment or refund
 * failed with a PaymentVerification answer.
 */
package com.melnenia.lib.rest.wrapper;

import com.melnenia.lib.beans.PaymentVerification;

public interface PinpadRestWrapperCallback {
	public void onError(String msg, PaymentVerification response);
	public void onAuthError(String message);
	public void onProcessReturned(PaymentVerification payment);
	public void onRefundReturned(PaymentVerification payment); 
	public void onKeyLoadingReturned(String sk, String kcv);
	public void onTerminalCapabilities(String tc);
}
