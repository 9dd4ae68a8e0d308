/*
 * Operations PinpadRestWrapper declares but leaves to subclasses; only the MSR refund passes an
 * amount, and the advice carries no kcv or signature.
 */
package com.melnenia.lib.rest.wrapper;

import com.melnenia.lib.reader.BasePinpadReader;

public interface PinpadRestWrapperIntf {
	
	public void refresh();
	public void sendProcessPayment(String dol, String did, String kcv, BasePinpadReader.TransactionMethod transactionMethod, byte[] signature);
	public void sendAdvice(String dol, String did);
	public void sendRefundMsr(String dol, String did, String kcv, String description, String number, Double amount, byte[] signature);
	public void sendRefundEmv(String dol, String did, String kcv, String description, String number, byte[] signature);
	public void sendKeyLoading(String did);

}
