/*
 * Runs one card payment on a Bluetooth card reader. It connects, reads the terminal serial number,
 * makes sure a session key with a stored KCV exists for that serial, then starts a trade and
 * passes the card data to `intf` for online authorisation. QPOSListenerAdapter splits the device
 * callbacks across three inner listeners: connection, key loading and transaction. They share
 * `pos`, the current device and serial, and the teardown flags. Teardown is requested through
 * deactivateDevice, which stores a callback that `disconnected()` runs once the link drops.
 */
package com.melnenia.lib.reader;

import android.os.Handler;
import android.text.TextUtils;

import com.gardazo.xpos.QPOSService;
import com.melnenia.lib.beans.TerminalType;
import com.melnenia.lib.reader.utils.PinpadBluetoothDevice;
import com.melnenia.lib.reader.utils.qpos.CVMResult;
import com.melnenia.lib.reader.utils.qpos.QPOSHelper;
import com.melnenia.lib.reader.utils.qpos.QPOSListenerAdapter;
import com.melnenia.lib.reader.utils.rp750x.KCVDevices;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class QPOSReader extends BasePinpadReader {
	private static final QPOSReader instance = new QPOSReader();
	protected String TAG = QPOSReader.class.getSimpleName();
	private final String MSG_SESSION_KEY_LOADING_ERROR = "Не удалось загрузить сессионный ключ. Обратитесь в службу поддержки.";
	private final String MSG_NO_SERIAL_NUMBER = "Не удалось получить серийный номер терминала. Попробуйте еще раз.";
	private final String MSG_NO_DETECTED = "Не удалось соединиться с терминалом. Попробуйте перезагрузить его.";
	private final String MSG_DECLINED = "Транзакция отклонена.";
	private final String MSG_CANCELED = "Транзакция отменена.";
	private final String MSG_DISCONNECTED = "Связь с терминалом потеряна.";
	private final String MSG_NFC_TERMINATED = "Не удалось обработать данные карты. Попробуйте еще раз.";
	private final String MSG_COMMON_ERROR = "Не удалось провести транзакцию. Попробуйте еще раз.";
	private final String MSG_TIMEOUT = "Терминал не ответил на команду за заданное время. Попробуйте еще раз.";
	
	private QPOSService.QPOSServiceListener listener;
	private QPOSService pos;
	private PinpadBluetoothDevice currentDevice;
	private String currentDeviceSerialNumber;
	private String currentKCV;
	/**
	 * Runs from `disconnected()` after state is cleared. activateDevice presets it to the
	 * lost-connection failure, so a drop nobody asked for reports MSG_DISCONNECTED.
	 */
	private Runnable deactivateCallback;
	/**
	 * Set while disconnectBT is pending and cleared in `disconnected()`. While it is set, further
	 * deactivateDevice calls are ignored and their callbacks never run.
	 */
	private boolean isDisconnecting;
	/**
	 * True between resetPosStatus and the `error()` callback that follows it. In that case
	 * `error()` turns the callback into a full disconnect instead of reporting a failure.
	 */
	private boolean isResets;
	private Handler _handler = new Handler();
	/**
	 * Chosen on each loadSessionKey call. sessionKeyLoaded dereferences it, so it must be set
	 * before udpateWorkKey reports back.
	 */
	private Operationable loadSessionKeyCallback;
	/**
	 * Holds the final-advice TLV from finalAdvice until `result()` forwards it. It is cleared on
	 * disconnect so it cannot leak into the next payment.
	 */
	private String cachedFinalAdviceTlv;
	private List<String> emvApplications;
	
	public static QPOSReader getInstance() {
		return instance;
	}

	public QPOSReader() {
	}

	@Override
	public boolean needPairing() {
		return false;
	}

	@Override
	public void start() {
		// Both flags are reset so that a teardown left half-done earlier cannot block this
		// session. If no saved device is found, selectDevice receives null and asks for a device
		// choice.
		isResets = false;
		isDisconnecting = false;
		enableBluetooth();
		selectDevice(PinpadBluetoothDevice.getDevice(context, TerminalType.GARDAZO_QPOS));
	}

	@Override
	public void stop(boolean withStopTransaction) {
		deactivateDevice(new Runnable() {
			
			@Override
			public void run() {
				if (intf != null) {
				    intf.onStop();
				}
			}
		}, withStopTransaction);
	}

	@Override
	public void selectDevice(PinpadBluetoothDevice device) {
		currentDevice = device;
		if (currentDevice != null) {
			if (intf != null) {
			    intf.onConnecting(currentDevice);
			}
			activateDevice();
		} else {
			if (intf != null) {
			    intf.onDeviceSelection();
			}
		}
	}

	@Override
	public List<String> getReturnedApplications() {
		return emvApplications;
	}

	@Override
	public void sendICCTransactionResult(boolean success, boolean refund, String tlv, String f89, String f8A, String f91,
			String f71, String f72) {
		log("send icc transaction result");
		// при неуспехе в терминал уходит тег 8A (код ответа) со значением "06"
		pos.sendOnlineProcessResult(!success ? "8A023036" : tlv);
	}

	@Override
	public void sendTransactionSuccessedComplete() {
		log("send transaction successed complete");
		// The success notice is sent only after the Bluetooth link has closed.
		deactivateDevice(new Runnable() {
			
			@Override
			public void run() {
				log("TRANSACTION SUCCESS");
				if (intf != null) {
					intf.onTransactionSuccessful();
				}
			}
		});
	}

	@Override
	public void selectApplication(int index) {
		pos.selectEmvApp(index);
	}
	
	@Override
	public void cancelSelectApplication() {
		pos.cancelSelectEmvApp();
	}

	@Override
	public void loadSessionKey(String sessionKey, String kcv, boolean afterTransaction) {
		log("load session key" + (afterTransaction ? " after transaction" : ""));
		// After a transaction, the outcome is only reported and the device stays connected. Before
		// a transaction, success goes on to startTransaction and failure disconnects. The KCV is
		// saved under the serial number only on success, so startTransaction finds it on the next
		// lookup.
		loadSessionKeyCallback = afterTransaction ? new Operationable() {
			@Override
			public void result(boolean result) {
				if (result) {
					log("session key loaded success");
					KCVDevices.put(context, currentDeviceSerialNumber, currentKCV);
				} else {
					log("session key loading fail");
				}
				if (intf != null) {
					intf.onKeyLoaded(result);
				}
			}
		} : new Operationable() {
			@Override
			public void result(boolean result) {
				if (result) {
					log("session key loaded success");
					KCVDevices.put(context, currentDeviceSerialNumber, currentKCV);
					startTransaction();
				} else {
					log("session key loading fail");
					deactivateDevice(failCallback(MSG_SESSION_KEY_LOADING_ERROR));
				}
			}
		};
		// This is set before udpateWorkKey, so the callback stores this call's KCV. kcv needs at
		// least 6 characters. For example, "A1B2C3D4" becomes "A1B2C3" followed by ten zeros, 16
		// characters in all.
		currentKCV = kcv;
		// KCV: первые 6 символов, дополненные нулями
		pos.udpateWorkKey(sessionKey, kcv.substring(0, 6) + "0000000000", "", "", "", "", 0);
	}

	private void activateDevice() {
		log("activate, name: " + currentDevice.name + ", mac: " + currentDevice.mac);
		deactivateCallback = failCallback(MSG_DISCONNECTED);
		
		// A fresh listener and service binding are created on each activation. The connection
		// outcome arrives at `connected()` or `noDetected()`.
		listener = new QPOSListenerAdapter(new QPOSConnectionListener(), new QPOSKeyLoadingListener(), new QPOSTransactionListener());
		pos = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH);
		
		pos.setConext(context);
		pos.initListener(_handler, listener);
		pos.connectBluetoothDevice(true, 25, currentDevice.mac);    
		
	}

	private void deactivateDevice(Runnable callback) {
		deactivateDevice(callback, false);
	}

	private void deactivateDevice(Runnable callback, boolean reset) {
		log("deactivate, resetDeviceStatus: " + reset);
		// isResets is cleared first. That way, when `error()` calls this method during a reset, it
		// falls through to a real disconnect.
		isResets = false;
		if (!isDisconnecting) {
			// With no service bound there is no link to close, so the callback runs at once.
			if (pos != null) {
				deactivateCallback = callback;
				if (reset) {
					isResets = true;
					pos.resetPosStatus();
				} else {
					isDisconnecting = true;
					log("disconnecting");
					pos.disconnectBT();
				}
			} else {
				callback.run();
			}
		}
	}

	private void startTransaction() {
		// Without a KCV stored for this serial, the host is asked for a key. loadSessionKey then
		// calls back into this method once the key loads.
		String kcv = KCVDevices.get(context, currentDeviceSerialNumber);
		if (kcv == null) {
			log("key loading request");
			if (intf != null) {
				intf.onSessionKeyLoadingRequest(currentDeviceSerialNumber);
			}
		} else {
			log("start transaction");
			pos.setFormatId("0020");
			pos.setCardTradeMode(QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD);
			// After doTrade, the device drives setAmount, setTime, waitingCard and cardReaded in
			// turn.
			pos.doTrade(30);
			
			
		}
	}

	private Runnable failCallback(final String msg) {
		return new Runnable() {
			
			@Override
			public void run() {
				log("fail: " + msg);
				if (intf != null) {
					intf.onFail(msg, false);
				}
			}
		};
	}

	private class QPOSTransactionListener implements QPOSListenerAdapter.TransactionListener {
		@Override
		public void setAmount() {
			String amount = QPOSHelper.convertAmount(intf.getAmount());
			log("set amount: " + amount);
			pos.setAmountIcon("RUB");		
			// "0643" matches the ISO 4217 numeric code for the rouble shown by the "RUB" icon.
			pos.setAmount(amount, "", "0643", QPOSService.TransactionType.GOODS);
		}

		@Override
		public void setTime() {
			// Fourteen digits in the device's local time zone, for example 20240131235959.
			String datetime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			log("set datetime: " + datetime);
			pos.sendTime(datetime);
		}
		
		@Override
		public void waitingCard() {
			log("waiting card");
			if (intf != null) {
				intf.onWaitCard();
			}
		}

		@Override
		public void displayMessage(QPOSService.Display displayMsg) {
			log("display msg: " + displayMsg);
		}

		@Override
		public void cardReaded(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
			log("card readed: " + result.name());
			//DoTradeResult.ICC – Показывает, что карта является IC картой. Если IC карта используется для оплаты, транзакция может быть выполнена и в этом коллбеке.
			if (result == QPOSService.DoTradeResult.ICC) {
				if (intf != null) {
					intf.onCardDetected();
				}
				pos.doEmvApp(QPOSService.EmvOption.START);
			} else if (result == QPOSService.DoTradeResult.NFC_ONLINE) {
				if (intf != null) {
					intf.onCardDetected();
				}
				final String tlv = pos.getNFCBatchData().get("tlv");
				String pinBlock = decodeData.get("pinBlock");
				// Tag 9F34 carries the CVM result, which decides between signature and PIN for the
				// contactless path.
				String value9F34 = pos.getICCTag(1, 1, "9F34").get("tlv");
				log("9f34: " + value9F34);
				
				Map<String, String> map = new HashMap<String, String>();
				map.put("tlv", tlv);
				map.put("PinBlock", pinBlock);
				map.put("IsNFC", "1");
				CVMResult cvmResult = QPOSHelper.parseCVMResult(value9F34);
				if (intf != null) {
					intf.onOnlineRequest(map, currentDeviceSerialNumber, KCVDevices.get(context, currentDeviceSerialNumber), TransactionMethod.NFC, cvmResult.sign, cvmResult.pin);
				}
			} else if (result == QPOSService.DoTradeResult.MCR) {
				if (intf != null) {
					intf.onCardDetected();
				}
				String pinBlock = decodeData.get("pinBlock");
				String encTrack2 = decodeData.get("encTrack2");
				String ksn = decodeData.get("trackksn");
				String track2Length = decodeData.get("track2Length");

				// PIN считается введенным, если пин-блок содержит ненулевые символы
				boolean sign = TextUtils.isEmpty(pinBlock) || !Pattern.compile("[^0]").matcher(pinBlock).find();
				boolean pin = !sign;

				Map<String, String> map = new HashMap<String, String>();
				map.put("EncTrack2", encTrack2);
				map.put("KSN", ksn);
				map.put("Track2Length", track2Length);
				map.put("PinBlock", pinBlock);
				map.put("PinEntered", pin ? "1" : "0");
				if (intf != null) {
					intf.onOnlineRequest(map, currentDeviceSerialNumber, KCVDevices.get(context, currentDeviceSerialNumber), TransactionMethod.MCR, sign, pin);
				}
			} else if (result == QPOSService.DoTradeResult.NFC_OFFLINE || result == QPOSService.DoTradeResult.NFC_DECLINED) {
				deactivateDevice(failCallback(MSG_DECLINED));
			} else {
				deactivateDevice(failCallback("Ошибка: " + result.name()));
			}
		}

		@Override
		public void onlineProcess(String tlv) {
			log("online process");
			Map<String, String> map = new HashMap<String, String>();
			map.put("tlv", tlv);
			CVMResult cvmResult = QPOSHelper.parseCVMResult(tlv);
			if (intf != null) {
				intf.onOnlineRequest(map, currentDeviceSerialNumber, KCVDevices.get(context, currentDeviceSerialNumber), TransactionMethod.ICC, cvmResult.sign, cvmResult.pin);
			}
		}

		@Override
		public void finalAdvice(String tlv) {
			log("final advice");
			cachedFinalAdviceTlv = tlv;
		}

		@Override
		public void applicationSelection(List<String> appList) {
			emvApplications = appList;
			if (intf != null) {
				intf.onApplicationSelection();
			}
		}

		@Override
		public void result(QPOSService.TransactionResult transactionResult) {
			log("transaction result: " + transactionResult);			
			if (intf != null && intf.transactionMethod() == TransactionMethod.ICC && intf.transactionRequestWasProcessedByBackend()) {
				Map<String, String> map = new HashMap<String, String>();
				if (cachedFinalAdviceTlv != null) {
					map.put("tlv", cachedFinalAdviceTlv);
				}
				if (intf != null) {
					intf.onICCCompleted(cachedFinalAdviceTlv != null ? map : null , currentDeviceSerialNumber);
				}
			} else if (transactionResult == QPOSService.TransactionResult.NFC_TERMINATED) {
				deactivateDevice(failCallback(MSG_NFC_TERMINATED));
			} else if (transactionResult == QPOSService.TransactionResult.CANCEL) {
				deactivateDevice(failCallback(MSG_CANCELED));
			} else if (transactionResult == QPOSService.TransactionResult.DECLINED) {
				deactivateDevice(failCallback(MSG_DECLINED));
			} else {
				deactivateDevice(failCallback(MSG_COMMON_ERROR));
			}
		}

		@Override
		public void error(QPOSService.Error errorState) {
			log("transaction error: " + errorState.name() + ", reset: " + isResets);
			if (pos != null) {
				if (isResets) {
					deactivateDevice(deactivateCallback);
				} else {
					if (errorState == QPOSService.Error.CMD_TIMEOUT && intf != null && intf.waitingCardInsertion()) {
						startTransaction();
					} else {
						String error = "Ошибка. " + errorState.name();
						if (errorState == QPOSService.Error.CMD_TIMEOUT || errorState == QPOSService.Error.TIMEOUT) {
							error = MSG_TIMEOUT;
						}
						deactivateDevice(failCallback(error));
					}
				}
			}
		}

		@Override
		public void setServerConnected() {
			log("setServerConnected");
			// Tells the reader that the host connection is available for the online step.
			pos.isServerConnected(true);
		}
	}

	private class QPOSKeyLoadingListener implements QPOSListenerAdapter.KeyLoadingListener {
		@Override
		public void sessionKeyLoaded(boolean result) {
			// The outcome is routed to the callback chosen in the latest loadSessionKey call.
			loadSessionKeyCallback.result(result);
		}
	}

	private class QPOSConnectionListener implements QPOSListenerAdapter.ConnectionListener {
		@Override
		public void noDetected() {
			log("noDetected");
			deactivateDevice(failCallback(MSG_NO_DETECTED));
		}

		@Override
		public void connected() {
			log("connected");
			// The device is saved as the last one used, so the next start reconnects to it without
			// asking. getQposId answers in serialNumber().
			currentDevice.save(context, TerminalType.GARDAZO_QPOS);
			// запрос серийного номера терминала
			pos.getQposId();
		}

		@Override
		public void disconnected() {
			log("disconnected");
			isDisconnecting = false;
			// Only the first disconnect after activation runs the callback, because `pos` is null
			// afterwards. State is cleared before the callback, so a callback that starts a new
			// session begins clean.
			if (pos != null) {
				pos = null;
				currentDevice = null;
				currentDeviceSerialNumber = null;
				cachedFinalAdviceTlv = null;
				deactivateCallback.run();
			}
		}

		@Override
		public void serialNumber(String serialNumber) {
			// Without a serial number no KCV can be looked up, so the reader disconnects.
			if (TextUtils.isEmpty(serialNumber)) {
				deactivateDevice(failCallback(MSG_NO_SERIAL_NUMBER));
			} else {
				log("serial number: " + serialNumber);
				currentDeviceSerialNumber = serialNumber;
				startTransaction();
			}
		}
	}

	/**
	 * Reports whether the session key loaded.
	 */
	interface Operationable {
		public void result(boolean result);
	}
}
