// Stand-in for the Datecs audio-jack reader SDK (a device): no device behaviour yet; it reports
// no card and empty data. Called members only.
package com.datecs.audioreader;

import android.content.Context;

import java.io.IOException;

public class AudioReader {
	public static class Battery {
		public int level;
	}

	public static class CardInfo {
		/** 1 chip card, 0 magnetic stripe, other values no card. */
		public int cardType = -1;
	}

	public static class EMSRInformation {
		public String serial;
	}

	protected final Context context;

	AudioReader(Context context) {
		this.context = context;
	}

	/**
	 * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF) over data[off..off+len).
	 */
	public static int crcccit(byte[] data, int off, int len) {
		int crc = 0xFFFF;
		for (int i = off; i < off + len; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	public void powerOn() throws IOException {
	}

	public void powerOff() throws IOException {
	}

	public void close() {
	}

	public void setMagneticCardMaskMode(boolean masked, int firstDigits, int lastDigits) throws IOException {
	}

	public void setMagneticCardMode(int mode1, int mode2, int mode3, int mode4) throws IOException {
	}

	public Battery getBattery() throws AudioReaderException, IOException {
		return new Battery();
	}

	/**
	 * Waits up to timeout ms; with no device a card never arrives.
	 */
	public CardInfo waitForCard(int timeout) throws AudioReaderException, IOException {
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return new CardInfo();
	}

	public byte[] getCardData() throws AudioReaderException, IOException {
		return new byte[0];
	}

	public byte[] processMessage(byte[] data) throws AudioReaderException, IOException {
		return new byte[0];
	}

	public EMSRInformation emsrGetInformation() throws AudioReaderException, IOException {
		return new EMSRInformation();
	}

	public byte[] enterProtectedMode() throws AudioReaderException, IOException {
		return new byte[0];
	}
}
