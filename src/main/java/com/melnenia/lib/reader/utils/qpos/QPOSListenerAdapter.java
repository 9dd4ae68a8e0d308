/*
 * Routes each callback of the QPOS service listener to one of three narrower listeners supplied at
 * construction, so connection handling, session key loading and the transaction flow can be
 * implemented apart. The adapter holds no state besides the three listener references. Apart from
 * the ID result, which is reduced to a trimmed serial number, every callback is passed on
 * unchanged. Because each field is dereferenced directly, all three listeners must be non-null,
 * even for a caller that cares about only one group of events.
 */
package com.melnenia.lib.reader.utils.qpos;

import com.gardazo.xpos.QPOSService;

import java.util.Hashtable;
import java.util.List;

/**
 * Splits the events of the QPOS service listener into three narrow listeners: connection, session
 * key loading and transaction.
 */
public class QPOSListenerAdapter implements QPOSService.QPOSServiceListener {
	public interface ConnectionListener {
		void noDetected();
		void connected();
		void disconnected();
		/** Terminal serial number; empty when the device did not report it. */
		void serialNumber(String serialNumber);
	}

	public interface KeyLoadingListener {
		void sessionKeyLoaded(boolean result);
	}

	public interface TransactionListener {
		void setAmount();
		void setTime();
		void waitingCard();
		void displayMessage(QPOSService.Display displayMsg);
		void cardReaded(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData);
		void onlineProcess(String tlv);
		void finalAdvice(String tlv);
		void applicationSelection(List<String> appList);
		void result(QPOSService.TransactionResult transactionResult);
		void error(QPOSService.Error errorState);
		void setServerConnected();
	}

	/**
	 * Fixed at construction; each group of callbacks below reaches only its own listener.
	 */
	private final ConnectionListener connectionListener;
	private final KeyLoadingListener keyLoadingListener;
	private final TransactionListener transactionListener;

	public QPOSListenerAdapter(ConnectionListener connectionListener, KeyLoadingListener keyLoadingListener,
			TransactionListener transactionListener) {
		this.connectionListener = connectionListener;
		this.keyLoadingListener = keyLoadingListener;
		this.transactionListener = transactionListener;
	}

	@Override
	public void onDeviceNotDetected() {
		connectionListener.noDetected();
	}

	@Override
	public void onDeviceConnected() {
		connectionListener.connected();
	}

	@Override
	public void onDeviceDisconnected() {
		connectionListener.disconnected();
	}

	@Override
	public void onQposIdResult(Hashtable<String, String> idData) {
		// A null hashtable and a missing serial key both end as an empty string, and surrounding
		// whitespace is trimmed, so serialNumber never receives null.
		String serial = idData != null ? idData.get(QPOSService.KEY_SERIAL_NUMBER) : null;
		connectionListener.serialNumber(serial != null ? serial.trim() : "");
	}

	@Override
	public void onWorkKeyUpdated(boolean result) {
		// The flag the service reports for its work key update is forwarded as the session key
		// loading result.
		keyLoadingListener.sessionKeyLoaded(result);
	}

	@Override
	public void onAmountRequested() {
		transactionListener.setAmount();
	}

	@Override
	public void onTimeRequested() {
		transactionListener.setTime();
	}

	@Override
	public void onWaitingForCard() {
		transactionListener.waitingCard();
	}

	@Override
	public void onDisplay(QPOSService.Display displayMsg) {
		transactionListener.displayMessage(displayMsg);
	}

	@Override
	public void onTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
		transactionListener.cardReaded(result, decodeData);
	}

	@Override
	public void onOnlineProcessRequested(String tlv) {
		transactionListener.onlineProcess(tlv);
	}

	/**
	 * Batch data from the service reaches the transaction listener as the final advice TLV.
	 */
	@Override
	public void onBatchData(String tlv) {
		transactionListener.finalAdvice(tlv);
	}

	@Override
	public void onApplicationSelectionRequested(List<String> appList) {
		transactionListener.applicationSelection(appList);
	}

	@Override
	public void onTransactionResult(QPOSService.TransactionResult transactionResult) {
		transactionListener.result(transactionResult);
	}

	@Override
	public void onError(QPOSService.Error errorState) {
		transactionListener.error(errorState);
	}

	@Override
	public void onServerConnectionRequested() {
		transactionListener.setServerConnected();
	}
}
