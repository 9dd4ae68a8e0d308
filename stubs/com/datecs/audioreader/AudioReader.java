// Stand-in for the Datecs DRD50 audio-jack card reader and its SDK (a device). It powers on,
// reports its battery level, waits for a card, reads a magnetic stripe and runs the chip (EMV)
// steps for the frames the host sends it. Called members only.
//
// Setting: system property "datecs.card" is the card in the reader, read at each waitForCard:
//   "chip" (default) chip card with one application (VISA), "chip2" chip card with two
//   applications (MIR, MAESTRO), "chipfail" chip card whose chip does not answer, "stripe"
//   magnetic-stripe card, "none" no card (waitForCard times out with card type -1), "ioerror" a
//   reader whose waitForCard fails with an IOException without a message.
//
// processMessage takes and returns [0x80 | len >> 8, len, frame]. A frame is: command, status,
// 16-bit length, BER-TLV data, CRC-16 (crcccit) high byte first. The answer repeats the command;
// its status is 0, or 1 unknown command, 2 bad frame, 3 wrong step, 0x0A chip does not answer.
//   04 start (81 amount binary, 9A, 9F21, 9F41, ...): with one application the card makes an
//      ARQC, answered as 4F, 50, 9F02, 9A, 9F21, 9F41, 9F36 ATC, 95, 9F34 (signature), 9F27 80,
//      9F26; with two it answers a template 61 {4F, 50, 87} for each and waits for 05.
//   05 select (4F): the chosen application makes the ARQC, answered as for 04.
//   06 online result (8A, 89, 91): TC (9F27 40) when 8A is "00", otherwise AAC (00); answered as
//      4F, 8A, 9F27, 9F26, 9F36, 95.
// The EMV data go in the clear (the real reader encrypts them in protected mode).
// getCardData: status, 16-bit length, lengths of tracks 1, 2, 3, the masked tracks, tracks 1 and 2
// encrypted with 3DES-CBC under a key derived from the KSN (zero-padded to 8), SHA-1 of track 1
// and of track 2, the 10-byte KSN. Thrown AudioReaderException: 7 no such card, 1 not in protected
// mode, 2 bad length header. Calls before powerOn, and calls while no reader is plugged in (the
// sticky ACTION_HEADSET_PLUG with state 1 and microphone 1), throw IOException.
package com.datecs.audioreader;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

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

	private static final String SERIAL = "DRD50-0000012345";
	private static final int BATTERY_LEVEL = 87;
	private static final String[][] ONE_APP = {{"A0000000031010", "VISA"}};
	private static final String[][] TWO_APPS = {{"A0000006581010", "MIR"}, {"A0000000043060", "MAESTRO"}};
	private static final String PAN = "4276550012345678";
	private static int atc = 0;
	private static int ksnCounter = 0;

	protected final Context context;
	private volatile boolean powered;
	private boolean protectedMode;
	private boolean masked;
	private int maskFirst, maskLast;
	private String card;
	private String[][] candidates;
	private Map<Integer, byte[]> terminal;
	private String[] app;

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
		checkPlugged();
		powered = true;
	}

	public void powerOff() throws IOException {
		powered = false;
		protectedMode = false;
		card = null;
		candidates = null;
		app = null;
	}

	public void close() {
		powered = false;
	}

	private void checkPowered() throws IOException {
		if (!powered)
			throw new IOException("Reader is not powered on");
		checkPlugged();
	}

	private void checkPlugged() throws IOException {
		Intent plug = context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		if (plug == null || plug.getIntExtra("state", 0) != 1 || plug.getIntExtra("microphone", 0) != 1)
			throw new IOException("Reader is not plugged in");
	}

	public void setMagneticCardMaskMode(boolean masked, int firstDigits, int lastDigits) throws IOException {
		checkPowered();
		this.masked = masked;
		maskFirst = firstDigits;
		maskLast = lastDigits;
	}

	public void setMagneticCardMode(int mode1, int mode2, int mode3, int mode4) throws IOException {
		checkPowered();
	}

	public Battery getBattery() throws AudioReaderException, IOException {
		checkPowered();
		Battery battery = new Battery();
		battery.level = BATTERY_LEVEL;
		return battery;
	}

	/**
	 * Returns at once when a card is in the reader, otherwise after timeout ms with card type -1.
	 */
	public CardInfo waitForCard(int timeout) throws AudioReaderException, IOException {
		CardInfo info = new CardInfo();
		for (int waited = 0; ; waited += 50) {
			checkPowered();
			String setting = System.getProperty("datecs.card", "chip");
			if (setting.equals("ioerror"))
				throw new IOException();
			if (!setting.equals("none")) {
				card = setting;
				info.cardType = setting.equals("stripe") ? 0 : 1;
				return info;
			}
			if (waited >= timeout)
				return info;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
	}

	public byte[] getCardData() throws AudioReaderException, IOException {
		checkPowered();
		if (!"stripe".equals(card))
			throw new AudioReaderException(7);
		String track1 = "B" + PAN + "^IVANOV/IVAN^2712101000000000000";
		String track2 = PAN + "=27121010000000000";
		byte[] t1 = track1.getBytes(StandardCharsets.US_ASCII), t2 = track2.getBytes(StandardCharsets.US_ASCII);
		byte[] ksn = new byte[10];
		ksn[0] = ksn[1] = (byte) 0xFF;
		System.arraycopy(SERIAL.getBytes(StandardCharsets.US_ASCII), 11, ksn, 2, 5);
		int counter = ++ksnCounter;
		ksn[7] = (byte) (counter >> 16);
		ksn[8] = (byte) (counter >> 8);
		ksn[9] = (byte) counter;
		byte[] plain = Arrays.copyOf(concat(t1, t2), (t1.length + t2.length + 7) & ~7);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(t1.length);
		out.write(t2.length);
		out.write(0);
		out.write(mask(track1, 1), 0, t1.length);
		out.write(mask(track2, 0), 0, t2.length);
		byte[] encrypted = encrypt(ksn, plain);
		out.write(encrypted, 0, encrypted.length);
		out.write(sha1(t1), 0, 20);
		out.write(sha1(t2), 0, 20);
		out.write(ksn, 0, ksn.length);
		byte[] body = out.toByteArray();
		byte[] data = new byte[body.length + 3];
		data[1] = (byte) (body.length >> 8);
		data[2] = (byte) body.length;
		System.arraycopy(body, 0, data, 3, body.length);
		return data;
	}

	/** The track with the PAN (at panStart) masked but for its first and last digits. */
	private byte[] mask(String track, int panStart) {
		char[] c = track.toCharArray();
		if (masked) {
			for (int i = panStart + maskFirst; i < panStart + PAN.length() - maskLast; i++)
				c[i] = '*';
		}
		return new String(c).getBytes(StandardCharsets.US_ASCII);
	}

	public byte[] processMessage(byte[] data) throws AudioReaderException, IOException {
		checkPowered();
		if (!protectedMode)
			throw new AudioReaderException(1);
		if (data.length < 2 || (data[0] & 0x80) == 0 || ((data[0] & 0x3F) << 8 | (data[1] & 0xFF)) != data.length - 2)
			throw new AudioReaderException(2);
		byte[] answer = answer(Arrays.copyOfRange(data, 2, data.length));
		byte[] result = new byte[answer.length + 2];
		result[0] = (byte) (0x80 | answer.length >> 8);
		result[1] = (byte) answer.length;
		System.arraycopy(answer, 0, result, 2, answer.length);
		return result;
	}

	private byte[] answer(byte[] f) {
		int n = f.length;
		if (n < 6 || ((f[2] & 0xFF) << 8 | (f[3] & 0xFF)) != n - 6
				|| crcccit(f, 0, n - 2) != ((f[n - 2] & 0xFF) << 8 | (f[n - 1] & 0xFF)))
			return frame(n > 0 ? f[0] : 0, 2, new byte[0]);
		int cmd = f[0] & 0xFF;
		Map<Integer, byte[]> tags = parse(f, 4, n - 2);
		if (cmd == 0x04) {
			if (card == null || card.equals("stripe") || !tags.containsKey(0x81))
				return frame(cmd, 3, new byte[0]);
			if (card.equals("chipfail"))
				return frame(cmd, 0x0A, new byte[0]);
			terminal = tags;
			String[][] apps = card.equals("chip2") ? TWO_APPS : ONE_APP;
			if (apps.length == 1)
				return frame(cmd, 0, generateAc(apps[0]));
			candidates = apps;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < apps.length; i++) {
				ByteArrayOutputStream t = new ByteArrayOutputStream();
				tlv(t, 0x4F, unhex(apps[i][0]));
				tlv(t, 0x50, apps[i][1].getBytes(StandardCharsets.US_ASCII));
				tlv(t, 0x87, new byte[]{(byte) (i + 1)});
				tlv(out, 0x61, t.toByteArray());
			}
			return frame(cmd, 0, out.toByteArray());
		} else if (cmd == 0x05) {
			if (candidates != null && tags.containsKey(0x4F)) {
				for (String[] candidate : candidates) {
					if (Arrays.equals(unhex(candidate[0]), tags.get(0x4F))) {
						candidates = null;
						return frame(cmd, 0, generateAc(candidate));
					}
				}
			}
			return frame(cmd, 3, new byte[0]);
		} else if (cmd == 0x06) {
			if (app == null || !tags.containsKey(0x8A))
				return frame(cmd, 3, new byte[0]);
			byte[] arc = tags.get(0x8A);
			boolean approved = Arrays.equals(arc, "00".getBytes(StandardCharsets.US_ASCII));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			tlv(out, 0x4F, unhex(app[0]));
			tlv(out, 0x8A, arc);
			tlv(out, 0x9F27, new byte[]{(byte) (approved ? 0x40 : 0x00)});
			tlv(out, 0x9F26, cryptogram(arc, tags.get(0x91)));
			tlv(out, 0x9F36, new byte[]{(byte) (atc >> 8), (byte) atc});
			tlv(out, 0x95, new byte[5]);
			app = null;
			return frame(cmd, 0, out.toByteArray());
		}
		return frame(cmd, 1, new byte[0]);
	}

	/** First GENERATE AC of the application: the ARQC and the data it covers. */
	private byte[] generateAc(String[] application) {
		app = application;
		atc++;
		long amount = 0;
		for (byte b : terminal.get(0x81))
			amount = amount << 8 | (b & 0xFF);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tlv(out, 0x4F, unhex(application[0]));
		tlv(out, 0x50, application[1].getBytes(StandardCharsets.US_ASCII));
		tlv(out, 0x9F02, unhex(String.format(Locale.US, "%012d", amount)));
		for (int tag : new int[]{0x9A, 0x9F21, 0x9F41})
			if (terminal.containsKey(tag))
				tlv(out, tag, terminal.get(tag));
		tlv(out, 0x9F36, new byte[]{(byte) (atc >> 8), (byte) atc});
		tlv(out, 0x95, new byte[5]);
		tlv(out, 0x9F34, unhex("1E0300"));
		tlv(out, 0x9F27, new byte[]{(byte) 0x80});
		tlv(out, 0x9F26, cryptogram(out.toByteArray()));
		return out.toByteArray();
	}

	private static byte[] cryptogram(byte[]... parts) {
		return Arrays.copyOf(sha1(concat(parts)), 8);
	}

	public EMSRInformation emsrGetInformation() throws AudioReaderException, IOException {
		checkPowered();
		EMSRInformation info = new EMSRInformation();
		info.serial = hex(SERIAL.getBytes(StandardCharsets.US_ASCII));
		return info;
	}

	/**
	 * Status 0, the serial (16 bytes), 9 bytes of key info (zero) and the reader's 2048-bit RSA
	 * public modulus (derived from the serial).
	 */
	public byte[] enterProtectedMode() throws AudioReaderException, IOException {
		checkPowered();
		protectedMode = true;
		byte[] result = new byte[26 + 256];
		System.arraycopy(SERIAL.getBytes(StandardCharsets.US_ASCII), 0, result, 1, 16);
		for (int i = 0; i < 8; i++) {
			byte[] part = sha256((SERIAL + i).getBytes(StandardCharsets.US_ASCII));
			System.arraycopy(part, 0, result, 26 + 32 * i, 32);
		}
		result[26] |= (byte) 0x80;
		result[result.length - 1] |= 1;
		return result;
	}

	private static byte[] frame(int cmd, int status, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(cmd);
		out.write(status);
		out.write(data.length >> 8);
		out.write(data.length);
		out.write(data, 0, data.length);
		int crc = crcccit(out.toByteArray(), 0, out.size());
		out.write(crc >> 8);
		out.write(crc);
		return out.toByteArray();
	}

	private static void tlv(ByteArrayOutputStream out, int tag, byte[] value) {
		if (tag > 0xFF)
			out.write(tag >> 8);
		out.write(tag);
		if (value.length > 0x7F)
			out.write(0x81);
		out.write(value.length);
		out.write(value, 0, value.length);
	}

	/** Top-level BER-TLV elements of data[from..to). */
	private static Map<Integer, byte[]> parse(byte[] data, int from, int to) {
		Map<Integer, byte[]> tags = new HashMap<>();
		int i = from;
		while (i < to) {
			int tag = data[i++] & 0xFF;
			if ((tag & 0x1F) == 0x1F)
				tag = tag << 8 | (data[i++] & 0xFF);
			int len = data[i++] & 0xFF;
			if (len == 0x81)
				len = data[i++] & 0xFF;
			if (i + len > to)
				break;
			tags.put(tag, Arrays.copyOfRange(data, i, i + len));
			i += len;
		}
		return tags;
	}

	private static byte[] encrypt(byte[] ksn, byte[] plain) {
		try {
			byte[] key = Arrays.copyOf(sha256(ksn), 24);
			System.arraycopy(key, 0, key, 16, 8);
			Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
			return cipher.doFinal(plain);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] sha1(byte[] data) {
		return digest("SHA-1", data);
	}

	private static byte[] sha256(byte[] data) {
		return digest("SHA-256", data);
	}

	private static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			if (part != null)
				out.write(part, 0, part.length);
		return out.toByteArray();
	}

	private static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format(Locale.US, "%02X", x & 0xFF));
		return sb.toString();
	}
}
