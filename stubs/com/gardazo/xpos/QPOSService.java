// Stand-in for the Gardazo QPOS SDK service (a Bluetooth card terminal): keeps the context,
// handler and listener it is given; no device behaviour yet. Called members only.
package com.gardazo.xpos;

import android.content.Context;
import android.os.Handler;

import java.util.Hashtable;
import java.util.List;

public class QPOSService {
	/** Key of the terminal serial number in the map passed to onQposIdResult. */
	public static final String KEY_SERIAL_NUMBER = "serialNumber";

	public enum CommunicationMode { BLUETOOTH }
	public enum CardTradeMode { SWIPE_TAP_INSERT_CARD }
	public enum TransactionType { GOODS }
	public enum EmvOption { START }
	public enum DoTradeResult { ICC, MCR, NFC_ONLINE, NFC_OFFLINE, NFC_DECLINED }
	public enum TransactionResult { CANCEL, DECLINED, NFC_TERMINATED }
	public enum Error { TIMEOUT, CMD_TIMEOUT }
	public enum Display { }

	/** Events of the terminal, delivered through the handler given to initListener. */
	public interface QPOSServiceListener {
		void onDeviceNotDetected();
		void onDeviceConnected();
		void onDeviceDisconnected();
		void onQposIdResult(Hashtable<String, String> idData);
		void onWorkKeyUpdated(boolean result);
		void onAmountRequested();
		void onTimeRequested();
		void onWaitingForCard();
		void onDisplay(Display displayMsg);
		void onTradeResult(DoTradeResult result, Hashtable<String, String> decodeData);
		void onOnlineProcessRequested(String tlv);
		void onBatchData(String tlv);
		void onApplicationSelectionRequested(List<String> appList);
		void onTransactionResult(TransactionResult transactionResult);
		void onError(Error errorState);
		void onServerConnectionRequested();
	}

	private static QPOSService instance;

	protected final CommunicationMode mode;
	protected Context context;
	protected Handler handler;
	protected QPOSServiceListener listener;

	protected QPOSService(CommunicationMode mode) {
		this.mode = mode;
	}

	public static synchronized QPOSService getInstance(CommunicationMode mode) {
		if (instance == null || instance.mode != mode) {
			instance = new QPOSService(mode);
		}
		return instance;
	}

	public void setConext(Context context) {
		this.context = context;
	}

	public void initListener(Handler handler, QPOSServiceListener listener) {
		this.handler = handler;
		this.listener = listener;
	}

	public void connectBluetoothDevice(boolean autoConnect, int timeout, String mac) {
	}

	public void getQposId() {
	}

	public void udpateWorkKey(String pinKey, String pinKeyCheck, String trackKey, String trackKeyCheck,
			String macKey, String macKeyCheck, int keyIndex) {
	}

	public void setFormatId(String formatId) {
	}

	public void setCardTradeMode(CardTradeMode mode) {
	}

	public void doTrade(int timeout) {
	}

	public void setAmountIcon(String icon) {
	}

	public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType type) {
	}

	public void sendTime(String time) {
	}

	public void doEmvApp(EmvOption option) {
	}

	public Hashtable<String, String> getNFCBatchData() {
		return new Hashtable<String, String>();
	}

	public Hashtable<String, String> getICCTag(int cardType, int tagCount, String tags) {
		return new Hashtable<String, String>();
	}

	public void selectEmvApp(int index) {
	}

	public void cancelSelectEmvApp() {
	}

	public void sendOnlineProcessResult(String tlv) {
	}

	public void isServerConnected(boolean connected) {
	}

	public void resetPosStatus() {
	}

	public void disconnectBT() {
	}
}
