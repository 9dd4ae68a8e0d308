// Stand-in for the Gardazo QPOS SDK service and the QPOS pin pad at its end (a Bluetooth card
// terminal, a device). Called members only. Every event reaches the listener through the handler
// given to initListener, in the order the pad sends it.
// The pad: connectBluetoothDevice opens the link to the given address when Bluetooth is on and the
// address is valid (else onDeviceNotDetected); its serial ("QPOS" + the address digits) answers
// getQposId; udpateWorkKey loads the work key when its check value (first 3 bytes of 3DES of zeros)
// matches the given one, and the pad encrypts track data under it. doTrade asks for the amount, then
// the time, then waits for a card (onWaitingForCard) for the given seconds (else Error.TIMEOUT).
// A chip card (onTradeResult ICC) goes on with doEmvApp: a card with two applications asks for one
// (selectEmvApp / cancelSelectEmvApp gives result CANCEL), the pad asks whether the server is
// reachable, then sends the online TLV (amount 9F02, currency, date, time, AID 4F, label 50, CVM
// results 9F34, TVR, ATC, unpredictable number, ARQC 9F26 computed over them, encrypted track 2
// equivalent C2); sendOnlineProcessResult with response code 8A "00" (hex 3030) gives a TC: the
// batch TLV with it (onBatchData), then result APPROVED; any other response code gives result
// DECLINED. A swiped card gives onTradeResult MCR {encTrack2, trackksn, track2Length, pinBlock}; a
// tapped card NFC_ONLINE {pinBlock}, its TLV (as above, an ARQC) from getNFCBatchData and its tags
// from getICCTag.
// The chip and swiped cards ask for a signature (9F34 1E0300, service code 101, no PIN block), the
// contactless one for nothing (9F34 1F0302). resetPosStatus ends what is running with
// Error.DEVICE_RESET; disconnectBT always ends in onDeviceDisconnected.
// The pad's master key is the identity: the gateway stand-in sends work keys in clear.
//
// Setting (system property, read when a card wait begins):
//   qpos.card = chip (default; a Visa chip card) | chip2 (a chip card with two Visa applications)
//               | stripe (a swiped card) | nfc (a contactless card) | none (no card: the wait times out)
package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class QPOSService {
	/** Key of the terminal serial number in the map passed to onQposIdResult. */
	public static final String KEY_SERIAL_NUMBER = "serialNumber";

	public enum CommunicationMode { BLUETOOTH }
	public enum CardTradeMode { SWIPE_TAP_INSERT_CARD }
	public enum TransactionType { GOODS }
	public enum EmvOption { START }
	public enum DoTradeResult { ICC, MCR, NFC_ONLINE, NFC_OFFLINE, NFC_DECLINED }
	public enum TransactionResult { APPROVED, CANCEL, DECLINED, NFC_TERMINATED }
	public enum Error { TIMEOUT, CMD_TIMEOUT, DEVICE_RESET }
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

	private static final String PAN = "4276550000005678";
	private static final String EXPIRY = "2812";
	private static final String[][] APPS = { { "A0000000031010", "VISA CREDIT" }, { "A0000000032010", "VISA ELECTRON" } };
	private static final long CARD_DELAY_MS = 500;

	private static QPOSService instance;

	protected final CommunicationMode mode;
	protected Context context;
	protected Handler handler;
	protected QPOSServiceListener listener;

	private final SecureRandom random = new SecureRandom();
	// the pad's memory
	private byte[] workKey;
	private int atc;
	private int ksnCounter;
	// the link and the trade in play
	private String address;
	private int trade;
	private String step;
	private int tradeSeconds;
	private String card;
	private String amount;
	private String time;
	private Map<String, String> tags;
	private Runnable cardWait;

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

	public synchronized void connectBluetoothDevice(boolean autoConnect, int timeout, String mac) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.isEnabled() && mac != null && BluetoothAdapter.checkBluetoothAddress(mac)) {
			address = mac;
			endTrade();
			handler.post(() -> listener.onDeviceConnected());
		} else {
			handler.post(() -> listener.onDeviceNotDetected());
		}
	}

	public synchronized void getQposId() {
		final Hashtable<String, String> id = new Hashtable<>();
		if (address != null) {
			id.put(KEY_SERIAL_NUMBER, "QPOS" + address.replace(":", ""));
		}
		handler.post(() -> listener.onQposIdResult(id));
	}

	public synchronized void udpateWorkKey(String pinKey, String pinKeyCheck, String trackKey, String trackKeyCheck,
			String macKey, String macKeyCheck, int keyIndex) {
		boolean ok = false;
		try {
			byte[] key = unhex(pinKey);
			ok = key.length == 16 && pinKeyCheck.length() >= 6
					&& hex(des(key, new byte[8])).substring(0, 6).equalsIgnoreCase(pinKeyCheck.substring(0, 6));
			if (ok) {
				workKey = key;
			}
		} catch (RuntimeException e) {
			// not a hex key: refused
		}
		final boolean result = ok;
		handler.post(() -> listener.onWorkKeyUpdated(result));
	}

	/** The pad has one data format. */
	public void setFormatId(String formatId) {
	}

	/** The pad always takes a swipe, a tap or an inserted card. */
	public void setCardTradeMode(CardTradeMode mode) {
	}

	public synchronized void doTrade(int timeout) {
		endTrade();
		step = "amount";
		tradeSeconds = timeout;
		event(() -> listener.onAmountRequested());
	}

	/** The currency icon is only shown on the pad's screen. */
	public void setAmountIcon(String icon) {
	}

	public synchronized void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType type) {
		if ("amount".equals(step) && amount.matches("\\d{1,12}")) {
			this.amount = amount;
			step = "time";
			event(() -> listener.onTimeRequested());
		}
	}

	public synchronized void sendTime(String time) {
		if ("time".equals(step) && time.matches("\\d{14}")) {
			this.time = time;
			step = "card";
			card = System.getProperty("qpos.card", "chip");
			event(() -> listener.onWaitingForCard());
			final int t = trade;
			cardWait = () -> cardRead(t);
			handler.postDelayed(cardWait, "none".equals(card) ? tradeSeconds * 1000L : CARD_DELAY_MS);
		}
	}

	private synchronized void cardRead(int t) {
		if (t != trade || !"card".equals(step)) {
			return;
		}
		cardWait = null;
		step = null;
		if ("none".equals(card)) {
			event(() -> listener.onError(Error.TIMEOUT));
			return;
		}
		atc++;
		final Hashtable<String, String> data = new Hashtable<>();
		if ("stripe".equals(card)) {
			String track2 = PAN + "=" + EXPIRY + "101" + "0000000000000000";
			data.put("encTrack2", hex(encrypt(track2.getBytes(StandardCharsets.US_ASCII))));
			data.put("trackksn", "FFFF" + address.replace(":", "") + String.format("%04X", ++ksnCounter & 0xFFFF));
			data.put("track2Length", String.valueOf(track2.length()));
			data.put("pinBlock", "");
			event(() -> listener.onTradeResult(DoTradeResult.MCR, data));
		} else if ("nfc".equals(card)) {
			readChip(APPS[0], "1F0302");
			data.put("pinBlock", "");
			event(() -> listener.onTradeResult(DoTradeResult.NFC_ONLINE, data));
		} else {
			step = "emv";
			event(() -> listener.onTradeResult(DoTradeResult.ICC, data));
		}
	}

	public synchronized void doEmvApp(EmvOption option) {
		if ("emv".equals(step)) {
			if ("chip2".equals(card)) {
				step = "select";
				final List<String> labels = Arrays.asList(APPS[0][1], APPS[1][1]);
				event(() -> listener.onApplicationSelectionRequested(labels));
			} else {
				askServer(APPS[0]);
			}
		}
	}

	public synchronized void selectEmvApp(int index) {
		if ("select".equals(step) && index >= 0 && index < APPS.length) {
			askServer(APPS[index]);
		}
	}

	public synchronized void cancelSelectEmvApp() {
		if ("select".equals(step)) {
			step = null;
			event(() -> listener.onTransactionResult(TransactionResult.CANCEL));
		}
	}

	/** The chip card's application is chosen: the pad reads it and asks whether it may go online. */
	private void askServer(String[] app) {
		readChip(app, "1E0300");
		step = "server";
		event(() -> listener.onServerConnectionRequested());
	}

	public synchronized void isServerConnected(boolean connected) {
		if ("server".equals(step)) {
			if (connected) {
				step = "online";
				final String tlv = tlv(withCryptogram("80"));
				event(() -> listener.onOnlineProcessRequested(tlv));
			} else {
				step = null;
				event(() -> listener.onTransactionResult(TransactionResult.DECLINED));
			}
		}
	}

	public synchronized void sendOnlineProcessResult(String tlv) {
		if ("online".equals(step)) {
			step = null;
			if ("3030".equals(findTag(tlv, "8A"))) {
				Map<String, String> batch = withCryptogram("40");
				batch.put("8A", "3030");
				final String batchTlv = tlv(batch);
				event(() -> listener.onBatchData(batchTlv));
				event(() -> listener.onTransactionResult(TransactionResult.APPROVED));
			} else {
				event(() -> listener.onTransactionResult(TransactionResult.DECLINED));
			}
		}
	}

	/** The full TLV of the last contactless card read, with its ARQC. */
	public synchronized Hashtable<String, String> getNFCBatchData() {
		Hashtable<String, String> data = new Hashtable<>();
		if (tags != null) {
			data.put("tlv", tlv(withCryptogram("80")));
		}
		return data;
	}

	/** The tags asked for (hex tags one after another) of the card read last, as one TLV. */
	public synchronized Hashtable<String, String> getICCTag(int cardType, int tagCount, String tagList) {
		Map<String, String> found = new LinkedHashMap<>();
		for (int i = 0; tags != null && i + 2 <= tagList.length(); ) {
			int len = (Integer.parseInt(tagList.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
			String tag = tagList.substring(i, i + len).toUpperCase();
			if (tags.containsKey(tag)) {
				found.put(tag, tags.get(tag));
			}
			i += len;
		}
		Hashtable<String, String> data = new Hashtable<>();
		data.put("tlv", tlv(found));
		return data;
	}

	public synchronized void resetPosStatus() {
		endTrade();
		handler.post(() -> listener.onError(Error.DEVICE_RESET));
	}

	public synchronized void disconnectBT() {
		address = null;
		endTrade();
		handler.post(() -> listener.onDeviceDisconnected());
	}

	/** Drops the trade in play: its pending events and card wait are not delivered. */
	private void endTrade() {
		trade++;
		step = null;
		if (cardWait != null) {
			handler.removeCallbacks(cardWait);
			cardWait = null;
		}
	}

	/** Posts an event of the trade in play; it is dropped if the trade has ended by then. */
	private void event(final Runnable event) {
		final int t = trade;
		handler.post(() -> {
			synchronized (QPOSService.this) {
				if (t != trade) {
					return;
				}
			}
			event.run();
		});
	}

	/** The pad reads the chip (or the tapped card) through the given application. */
	private void readChip(String[] app, String cvm) {
		tags = new LinkedHashMap<>();
		tags.put("9F02", String.format("%12s", amount).replace(' ', '0'));
		tags.put("9F03", "000000000000");
		tags.put("9F1A", "0643");
		tags.put("95", "0000000000");
		tags.put("5F2A", "0643");
		tags.put("9A", time.substring(2, 8));
		tags.put("9F21", time.substring(8));
		tags.put("9C", "00");
		tags.put("9F37", hex(randomBytes(4)));
		tags.put("9F36", String.format("%04X", atc & 0xFFFF));
		tags.put("4F", app[0]);
		tags.put("50", hex(app[1].getBytes(StandardCharsets.US_ASCII)));
		tags.put("5F34", "01");
		tags.put("9F34", cvm);
		tags.put("C2", hex(encrypt(unhex(PAN + "D" + EXPIRY + "2010000000F"))));
	}

	/**
	 * The card's data with a cryptogram of the given type (80 ARQC, 40 TC, 00 AAC): a MAC under
	 * the card's key over the amounts, country, TVR, currency, date, transaction type, UN, ATC and
	 * cryptogram type.
	 */
	private Map<String, String> withCryptogram(String cid) {
		Map<String, String> t = new LinkedHashMap<>(tags);
		t.put("9F27", cid);
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(PAN.getBytes(StandardCharsets.US_ASCII)), "HmacSHA256"));
			String data = t.get("9F02") + t.get("9F03") + t.get("9F1A") + t.get("95") + t.get("5F2A") + t.get("9A")
					+ t.get("9C") + t.get("9F37") + t.get("9F36") + cid;
			t.put("9F26", hex(Arrays.copyOf(mac.doFinal(unhex(data)), 8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return t;
	}

	private byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	/** Track data encrypted under the work key (3DES CBC, zero padded). */
	private byte[] encrypt(byte[] data) {
		return des(workKey, Arrays.copyOf(data, (data.length + 7) / 8 * 8));
	}

	private static byte[] des(byte[] key16, byte[] data) {
		try {
			byte[] k24 = Arrays.copyOf(key16, 24);
			System.arraycopy(key16, 0, k24, 16, 8);
			Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"), new IvParameterSpec(new byte[8]));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String tlv(Map<String, String> tags) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : tags.entrySet()) {
			sb.append(e.getKey()).append(String.format("%02X", e.getValue().length() / 2)).append(e.getValue());
		}
		return sb.toString();
	}

	/** The value of a primitive tag in a flat hex TLV, or null. */
	private static String findTag(String tlv, String wanted) {
		int i = 0;
		try {
			while (tlv != null && i + 4 <= tlv.length()) {
				int tagLen = (Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
				String tag = tlv.substring(i, i + tagLen);
				int len = Integer.parseInt(tlv.substring(i + tagLen, i + tagLen + 2), 16);
				String value = tlv.substring(i + tagLen + 2, i + tagLen + 2 + len * 2);
				if (tag.equalsIgnoreCase(wanted)) {
					return value;
				}
				i += tagLen + 2 + len * 2;
			}
		} catch (RuntimeException e) {
			// malformed: nothing more to read
		}
		return null;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}

	private static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
