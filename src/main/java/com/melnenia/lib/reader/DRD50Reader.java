/*
 * Drives a card reader attached through the headset jack. A broadcast receiver watches plug
 * events; plugging powers the reader up and starts a thread that polls for a card. A chip card
 * sends an EMV init message, a key and the terminal id to the interface, and the caller then
 * relays each host reply through the sendEMV methods. Each of those methods frames the reply,
 * passes it to the reader on a new thread and returns the reader's answer through the interface,
 * while a magnetic-stripe read is repacked and reported once. Failures, unplugging and stop all
 * power the reader down on a background thread.
 */
package com.melnenia.lib.reader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.datecs.audioreader.AudioReader;
import com.datecs.audioreader.AudioReaderException;
import com.datecs.audioreader.AudioReaderManager;
import com.melnenia.lib.reader.utils.drd50.BerTlv;
import com.melnenia.lib.reader.utils.drd50.EMVProcessorHelper;
import com.melnenia.lib.reader.utils.drd50.EMVTags;
import com.melnenia.lib.utils.HexUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DRD50Reader {
	private static final DRD50Reader instance = new DRD50Reader();

	public static DRD50Reader getInstance() {
		return instance;
	}
	
	public interface DRD50ReaderInterface {
		void onPlugged();
		void onUnplugged();
		void onCardDetected();
		void onEMVStart(String initMessage, String aesKey, String terminalId);
		void onEMVProcess(String response);
		void onEMVFinalAdvice(String response);
        void onMSRProcess(String encData);
		void onFail(String error);
		String getAmount();
	}

	protected String TAG = DRD50Reader.class.getSimpleName();

	private Thread listenThread;
	private Context context;
	private AudioReader reader;
	private DRD50ReaderInterface intf;
	/**
	 * Last battery level read by the polling thread; reset to 0 on unplug and on every power-off.
	 */
	private int chargeLevel = 0;

	private volatile boolean isStarted = false;
	/**
	 * Set when a chip card starts a transaction and cleared by endEMV, fail and stop; unplugging
	 * while it is set reports a failure instead of a plain power-off.
	 */
	private volatile boolean isEMVInProcess = false;

	/**
	 * Loop flag of the polling thread; readerPowerOff clears it, and the loop ends once the
	 * current waitForCard returns.
	 */
	private volatile boolean isListenThreadRunning = false;
	
	public int getChargeLevel() {
		return chargeLevel;
	}

	/**
	 * Only stores the context and interface; start must also be called before plug events arrive.
	 * The context must be an Activity because of the cast.
	 */
	public void startReader(Context context, DRD50ReaderInterface intf) {
		this.context = context;
		((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.intf = intf;
	}

	private void headsetPluggedChanged(final boolean state) {
		if (state) {
			if (intf != null)
				intf.onPlugged();
			// Skips the power-up while a polling thread is already running, so a repeated plug
			// event does not start a second one.
			if (!isListenThreadRunning)
				onHeadsetPlugged();
		} else {
			chargeLevel = 0;
			if (isEMVInProcess) {
				isEMVInProcess = false;
				fail("Ридер отключился во время транзакции.");
			} else {
				readerPowerOffInThread();
			}
			if (intf != null)
				intf.onUnplugged();
		}
	}

	/**
	 * Power-cycles on a worker thread: the old reader is closed, a 250 ms pause follows, then a
	 * fresh reader is opened and configured. Polling starts only if all of these steps succeed.
	 */
	protected void onHeadsetPlugged() {
		new Thread(new Runnable() {
			public void run() {
				readerPowerOff();
				threadSleep(250);
		
				boolean noError = true;
                try {
		            reader = AudioReaderManager.getReader(context);
		            reader.powerOn();
		            reader.setMagneticCardMaskMode(true, 4, 4);
		            reader.setMagneticCardMode(3, 1, 2, 0);
                } catch (IOException e) {
					noError = false;
					Log.d(TAG, "headsetError", e);
					fail("Не удалось подключить ридер");
                }
                
	            if (noError) {
	            	readerStartListen();
	            }
			}
		}).start();
	}

	private void readerStartListen() {
		listenThread = new Thread(new Runnable() {
			public void run() {
				int failCount = 0;
				isListenThreadRunning = true;
				// Each pass refreshes the battery level, printing any error from that read, then
				// waits up to 3000 ms for a card.
				while (isListenThreadRunning) {
					try {
						try {
							AudioReader.Battery battery = reader.getBattery();
							if (battery != null) {
								chargeLevel = battery.level;
							}
						} catch (AudioReaderException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						AudioReader.CardInfo info = reader.waitForCard(3000);
						
						// Rechecked because a power-off can clear the flag while waitForCard is
						// blocked; a card reported after that is ignored.
						if (isListenThreadRunning) {
							// card type 1 is a chip card, 0 is a magnetic stripe
							if (info.cardType == 1) {
								intf.onCardDetected();
								startEMV();
								isListenThreadRunning = false;
							} else if (info.cardType == 0) {
								intf.onCardDetected();
								startEMSR();
								isListenThreadRunning = false;
							}
						}
					} catch (Throwable e) {
						if (isListenThreadRunning) {
							// Each error while running adds to the count after a 200 ms pause;
							// only when the count reaches 5 is the error inspected and polling
							// possibly ended.
							failCount++;
							threadSleep(200);
							if (failCount == 5) {
								Log.d(TAG, "readerError", e);
								if (e instanceof AudioReaderException && (((AudioReaderException) e).getStatusCode() == 7 || ((AudioReaderException) e).getStatusCode() == 17)) {
									// these status codes are ignored, listening goes on
								} else {
									isListenThreadRunning = false;
									if (e instanceof IOException) {
										// An IOException mentioning reset restarts the whole plug
										// sequence instead of failing.
										if (e.getMessage() != null && e.getMessage().contains("reset")) {
											onHeadsetPlugged();
										} else {
											fail("Ошибка терминала.\n" + e.getMessage());
										}
									} else {
										fail("Ошибка терминала.\n" + e.getMessage());
									}
								}
							}
						}
					}
				}
			}
		});
		listenThread.start();
	}

	/**
	 * Bytes 3, 4 and 5 of the card data hold three lengths, and the block copied below starts
	 * after the 6-byte header plus those three lengths. The output holds the first two length
	 * bytes, the block, then 20, 20 and 10 bytes taken in order, then 16 bytes of serial, for
	 * encryptedLength + 68 bytes in all.
	 */
	private void startEMSR() throws AudioReaderException, IOException {
		byte[] data = reader.getCardData();
		int t1 = (data[3] & 0xff);
		int t2 = (data[4] & 0xff);
		int t3 = (data[5] & 0xff);
		int offset = 6 + t1 + t2 + t3;
					
		if (t1 + t2 > 0) {
			// Rounds t1 + t2 up to a multiple of 8: with 37 and 40 the sum is 77, adding 7 gives
			// 84, and clearing the low three bits leaves 80, so resultData has 148 bytes.
			int encryptedLength = (t1 + t2 + 7) & 0xffffff8;
			int serialLength = 16;
			byte[] resultData = new byte[encryptedLength + 32 + 36];
			resultData[0] = data[3];
			resultData[1] = data[4];
			System.arraycopy(data, offset, resultData, 2, encryptedLength);
			offset += encryptedLength;
			System.arraycopy(data, offset, resultData, encryptedLength + 2, 20);
			offset += 20;
			System.arraycopy(data, offset, resultData, encryptedLength + 22, 20);
			offset += 20;
			System.arraycopy(data, offset, resultData, encryptedLength + 42, 10);
			offset += 10;
			// The serial from the reader must decode to at least 16 bytes for this copy.
			byte[] serial = HexUtil.hexStringToByteArray(getTerminalId());
			System.arraycopy(serial, 0, resultData, encryptedLength + 52, serialLength);
			
			intf.onMSRProcess(HexUtil.byteArrayToHexString(resultData));
		} else {
			fail("Ошибка чтения карты.");
		}
	}
	
	private void startEMV() throws AudioReaderException, IOException {		
		// Set before calling out, so an unplug during the caller's init work is reported as a
		// failure.
		isEMVInProcess = true;
		intf.onEMVStart(getInitEMVMessage(), getAESKey(), getTerminalId());
	}
	
	public void sendEMVInitAnswer(final String data) {
		// Runs on a new thread, so the caller's thread is not held while processMessage waits for
		// the reader.
		new Thread(new Runnable() {
			public void run() {
				if (data != null) {
					// A null reader response gets no extra failure, because sendToReader has already
					// called fail.
					String resp = sendToReader(data);
					if (resp != null) {
						intf.onEMVProcess(resp);
					}
				} else {
					fail("Ошибка инициализации транзакции.");
				}
			}
		}).start();
	}
		
	/**
	 * A null reader response gets no extra failure here, because sendToReader has already called
	 * fail.
	 */
	public void sendEMVProcessAnswer(final String data) {
		new Thread(new Runnable() {
			public void run() {
				if (data != null) {
					String resp = sendToReader(data);
					if (resp != null) {
						intf.onEMVFinalAdvice(resp);
					}
				} else {
					fail("Ошибка оплаты.");
				}
			}
		}).start();
	}

	/**
	 * A cardholder selection reply feeds back into onEMVProcess like the init answer, while the
	 * process answer ends at onEMVFinalAdvice.
	 */
	public void sendEMVCardholderSelection(final String data) {
		new Thread(new Runnable() {
			public void run() {
				if (data != null) {
					String resp = sendToReader(data);
					if (resp != null) {
						intf.onEMVProcess(resp);
					}
				} else {
					fail("Ошибка выбора приложения.");
				}
			}
		}).start();
	}

	public void endEMV() {
		isEMVInProcess = false;
		readerPowerOffInThread();
	}
	
	/**
	 * Any error, including a reply whose length header does not match, becomes a fail call and a
	 * null return.
	 */
	private String sendToReader(String hex) {
		String result = null;
		try {
			byte[] request = addLengthHeader(HexUtil.hexStringToByteArray(hex));
			result = HexUtil.byteArrayToHexString(removeLengthHeader(reader.processMessage(request)));
		} catch (Throwable e) {
			Log.d(TAG, "readerError", e);
			fail("Ошибка обработки ридера");
		}
		return result;
	}
	
	/**
	 * Prefixes the data length with the top bit set: 300 bytes give the header 0x81 0x2C.
	 * removeLengthHeader masks the first reply byte with 0x3f, so replies of up to 16383 data
	 * bytes are accepted.
	 */
	private byte[] addLengthHeader(byte[] data) {
		byte[] result = new byte[data.length + 2];
		result[0] = (byte) (0x80 | (data.length >> 8));
		result[1] = (byte) (data.length);
		System.arraycopy(data, 0, result, 2, data.length);
		return result;
	}
	
	private byte[] removeLengthHeader(byte[] data) {
		if (data.length < 2 || (((data[0] & 0x3f) << 8) + (data[1] & 0xff)) != data.length - 2) {
	        throw new IllegalArgumentException("Invalid data content length. Result of reader.");
	    }
	
	    byte[] result = new byte[data.length - 2];
	    System.arraycopy(data, 2, result, 0, result.length);
	    return result;
	}
	
	private String getInitEMVMessage() throws AudioReaderException, IOException {
		List<BerTlv> initData = new ArrayList<>();
		initData.add(createTlv(0xc4, "E0000000"));
		initData.add(createTlv(EMVTags.TAG_9C_TRANSACTION_TYPE, "00"));
		initData.add(createTlv(EMVTags.TAG_9F1C_TERMINAL_ID, "00000008"));
		// Draws and persists the next sequence number on every init, even if the transaction fails
		// afterwards.
		initData.add(createTlv(EMVTags.TAG_9F41_TRANSACTION_SEQ_COUNTER, EMVProcessorHelper.encodeTransactionSequence(getTransactionSequence(context))));
		initData.add(createTlv(EMVTags.TAG_81_AMOUNT_AUTHORISED_BINARY, EMVProcessorHelper.encodeAmount(intf.getAmount())));
		initData.add(createTlv(EMVTags.TAG_9A_TRANSACTION_DATE, EMVProcessorHelper.encodeTransactionDate(Calendar.getInstance())));
		initData.add(createTlv(EMVTags.TAG_9F21_TRANSACTION_TIME, EMVProcessorHelper.encodeTransactionTime(Calendar.getInstance())));

		byte[] data = BerTlv.listToByteArray(initData);
		byte[] totalData = addLengthAndCmdAndCrc(0x04, data);
		
		Log.d(TAG, "getInitEMVMessage: " + HexUtil.byteArrayToHexString(totalData));
		return HexUtil.byteArrayToHexString(totalData);
	}

	/**
	 * Frame layout: command byte, a zero byte, a big-endian 16-bit data length, the data, then the
	 * CRC of all those bytes, high byte first. With 10 data bytes the frame is 04 00 00 0A, the
	 * data and 2 CRC bytes, 16 bytes in total.
	 */
	private byte[] addLengthAndCmdAndCrc(int cmd, byte[] data) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    bout.write(cmd);
	    bout.write(0);
	    bout.write(data.length >> 8);
	    bout.write(data.length);
	    bout.write(data, 0, data.length);

	    byte[] resData = bout.toByteArray();
	    ByteBuffer bb = ByteBuffer.allocate(resData.length + 2);
	    int crc = AudioReader.crcccit(resData, 0, resData.length);
	    bb.put(resData);
	    bb.put((byte) (crc >> 8));
	    bb.put((byte) crc);
	    return bb.array();
	}
	
	private String getTerminalId() throws AudioReaderException, IOException {
		return reader.emsrGetInformation().serial;
	}

	private String getAESKey() throws AudioReaderException, IOException {
		// A nonzero value built from the first reply byte aborts with an exception; otherwise the
		// 256 bytes starting at offset 26 are returned as hex.
		byte[] key = reader.enterProtectedMode();
		int len = key[0] & 0xff;
        len = (key[0] & 0xff) + (len << 8);
		if (len != 0) {
	    	throw new RuntimeException("Error on session key loading");
	    }
		
		byte[] rsaKey = new byte[256];
		System.arraycopy(key, 26, rsaKey, 0, rsaKey.length);
		return HexUtil.byteArrayToHexString(rsaKey);
	}
	
	/**
	 * Wraps below 1000000 and uses its own preference key, separate from the counter in
	 * BasePinpadReader.
	 */
	public static int getTransactionSequence(Context context) {
    	int MAX_ID = 1000000;
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	int id = pref.getInt("transaction_sequence", 0);
    	id = (id + 1) % MAX_ID;
    	pref.edit().putInt("transaction_sequence", id).commit();
    	return id;
    }

	private static BerTlv createTlv(int tag, String value) {
		return new BerTlv(tag, HexUtil.hexStringToByteArray(value));
	}
	
	private static BerTlv createTlv(int tag, byte[] value) {
		return new BerTlv(tag, value);
	}

	private class HeadsetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean headset = intent.getIntExtra("state", 0) == 1;
			boolean mic = intent.getIntExtra("microphone", 0) == 1;
			// Counts as connected only when both the headset and the microphone are reported. A
			// repeated broadcast with an unchanged state is ignored, and the null left by start
			// makes the first broadcast after registration count.
			final boolean state = headset && mic;
			if (_isConnected == null || !_isConnected.equals(state)) {
				_isConnected = state;
				headsetPluggedChanged(state);
			}
		}
	}

	/**
	 * Schedules the delayed power-off before notifying, and works even when no interface has been
	 * set.
	 */
	public void fail(String text) {
		endEMV();
		if (intf != null) {
			intf.onFail(text);
		}
	}

	private final HeadsetReceiver mHeadsetReceiver = new HeadsetReceiver();
	private volatile Boolean _isConnected = null;

	public void start(Context context) {
		setContext(context);
		// Registration is guarded, so a repeated start call only updates the context.
		if (!isStarted) {
			_isConnected = null;
			context.registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
			isStarted = true;
		}
	}
	
	private void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Powers the reader off even when start was never called; an exception from unregistering a
	 * receiver that is not registered is swallowed.
	 */
	public void stop() {
		isEMVInProcess = false;
		readerPowerOffInThread();
		if (isStarted) {
			try {
				context.unregisterReceiver(mHeadsetReceiver);
			} catch (IllegalArgumentException e) {}
			isStarted = false;
		}
	}
	
	private void readerPowerOffInThread() {
		new Thread(new Runnable() {
			public void run() {
                threadSleep(200);
				readerPowerOff();
			}
		}).start();
	}
	
	/**
	 * Synchronized so the plug-time power cycle and delayed power-offs run one at a time; the
	 * first to run nulls the reader, and later calls skip the close.
	 */
	private synchronized void readerPowerOff() {
        isListenThreadRunning = false;
        if (reader != null) {
            try {
                reader.powerOff();
            } catch (IOException e) {
                e.printStackTrace();
            }
            reader.close();
            reader = null;
        }
		chargeLevel = 0;
	}
	
	private void threadSleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
	}
}
