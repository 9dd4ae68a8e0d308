/*
 * Defines the base for card-reader drivers: a callback contract through which a driver reports
 * device selection, connection, key loading, card reading and online authorization, and the
 * abstract operations a caller invokes in reply. Subclasses share the context and callback set by
 * updateContextAndIntf. They also get helpers that ask the user to turn Bluetooth on and that draw
 * the next number from a persisted transaction counter.
 */
package com.melnenia.lib.reader;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melnenia.lib.reader.utils.PinpadBluetoothDevice;

import java.util.List;
import java.util.Map;

public abstract class BasePinpadReader {
	public enum TransactionMethod {
		ICC, MCR, NFC;
		
		/**
		 * ICC and NFC count as EMV; MCR does not.
		 */
		public boolean isEmv() {
			return this == ICC || this == NFC;
		}
	}

	protected Context context;
    protected PinpadReaderCallback intf;
    
	public interface PinpadReaderCallback {
		TransactionMethod transactionMethod();
		boolean waitingCardInsertion();
		void onWaitCard();
		void onCardDetected();
		void onDeviceSelection();
		void onConnecting(PinpadBluetoothDevice selectedDevice);
		void onConfiguring();
		void onSessionKeyLoadingRequest(String terminalSerialNumber);
		void onKeyLoaded(boolean success);
		void onTransactionSuccessful();
		void onOnlineRequest(Map<String, String> tags, String terminalSerialNumber, String kcv, TransactionMethod transactionMethod, boolean isSignatureRequired, boolean isPinEntered);
		void onApplicationSelection();
		boolean transactionRequestWasProcessedByBackend();        
		void onICCCompleted(Map<String, String> tags, String terminalSerialNumber);
		void onStop();
		void onFail(String errorMessage, boolean force);
		String getAmount();
	}
	
	/**
	 * Pairs a session key string with its kcv string.
	 */
	public static class SessionKeyInfo {
		public String key;
		public String kcv;
		public SessionKeyInfo(String key, String kcv) {
			this.key = key;
			this.kcv = kcv;
		}
	}
	
	public abstract void start();
	public abstract void selectDevice(PinpadBluetoothDevice selectedDevice);	
	public abstract void loadSessionKey(String sessionKey, String kcv, boolean afterTransaction);	
	public abstract void sendICCTransactionResult(boolean success, boolean refund, String tlv, String authCode, String authResponseCode, String issAuth, String script1, String script2);	
	public abstract void selectApplication(int selectedIndex);	
	public abstract void cancelSelectApplication();	
	public abstract void sendTransactionSuccessedComplete();
	public abstract void stop(boolean withStopTransaction);
	public abstract List<String> getReturnedApplications();	
	public abstract boolean needPairing();

	/**
	 * Call before either helper below, since enableBluetooth casts the context to Activity and
	 * getTransactionNumber reads preferences through it.
	 */
	public void updateContextAndIntf(Context context, PinpadReaderCallback intf) {
		this.context = context;
		this.intf = intf;
	}

	protected void log(String text) {
		boolean flag = false;
		if (flag)
			Log.e("terminal_log", text);
	}

	protected void enableBluetooth() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Asks only when the adapter is off; the user's answer returns to the Activity's
		// onActivityResult with request code 1.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			int REQUEST_ENABLE_BT = 1;
			((Activity) context).startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
	}

    /**
     * Increments and persists the counter, wrapping below MAX_ID: an unset preference yields 1,
     * and a stored 99999999 yields 0. commit writes synchronously, so the next call reads the new
     * value. Its key differs from the one in DRD50Reader, so the two counters advance
     * independently.
     */
    protected int getTransactionNumber() {
    	int MAX_ID = 100000000;
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	int id = pref.getInt("transaction_sequence_rp750x", 0);
    	id = (id + 1) % MAX_ID;
    	pref.edit().putInt("transaction_sequence_rp750x", id).commit();
    	return id;
    }	
}
