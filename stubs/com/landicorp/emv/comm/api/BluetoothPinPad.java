// Stand-in for the Landi EMV communication SDK's Bluetooth link and the RP750x pin pad at its end
// (a device). The pad answers the frames of LandiReader (header FF ins p1 [p2], 2-byte length, data,
// 00; reply = data + status word 9000) as the reader and a card would: its capabilities with a
// serial taken from its Bluetooth address, the configuration commands (AID list, CA keys, user
// interface options, the three DOLs, which shape its replies), the session key (checked against its
// KCV, then used to encrypt track data and PIN blocks), EMVStartTransaction (progress C00C "insert
// card", C000 card inserted, then the amount DOL, or the card's AID list when two of its
// applications are in the AID list, or the tracks of a swiped card), EMVFinalApplicationSelection,
// EMVTransactionData (PIN entry with progress C003/C006/C007 when the card asks for an online PIN,
// then the online DOL with an ARQC computed over the card's CDOL1 data: amount, country, TVR,
// currency, date, type, unpredictable number), EMVCompleteTransaction (TC when the issuer's response
// code is "00" (hex 3030), else AAC), EMVTransactionStop (C009 "remove card"), the encrypted data
// status of the card read, and PIN entry for a swiped card. Also the version (the long form, with
// serial and Bluetooth address), KSN, battery level, statistics (its own counts of power-ons, key
// presses, swipes, chip insertions and commands), a wait for a swipe (the card's stripe; no card:
// the wait times out and the pad holds no track), the display commands, and TDES PIN entry (PIN
// block and KSN) for a swiped card. Until a session key is loaded, the pad's own key (its serial
// twice) encrypts. A firmware file is taken in 1 KB blocks, with progress for each, while the pad
// is open (else download error -6; -4 for a file it can't read).
// The same pad is the reader at the audio jack (AudioJackManager): an RP350x, an RP170c (also
// contactless) or an RP100x (a swipe reader; its swipe reply carries the encrypted data).
// One exchange at a time: a frame sent while another waits is refused (exchangeData returns 1).
// cancelExchange ends the waiting exchange with onError(-2, "Cancel exchange success."). A card
// wait with no card ends after the user interface timeout (30 s as configured) with status 6F01.
// Other status words: 6700 wrong length, 6985 no card in play, 6988 session key with a wrong KCV,
// 6A88 no card data, 6D00 unknown command. The exchange timeout is not applied: the pad
// acknowledges every frame at once (onSendOK), and the SDK times only that acknowledgement.
// Events reach the caller on the main looper, in the order the pad sends them. The link opens to a
// bonded device named "RP750...". The pad's master key is the identity: the gateway stand-in sends
// session keys in clear.
//
// Settings (system properties, read when a card wait begins):
//   landi.card = chip (default; a Visa chip card) | chip2 (a chip card with two Visa applications)
//                | stripe (a swiped card) | none (no card: the wait times out)
//                | tap (a contactless card, on the RP170c; a reader without contactless waits)
//   landi.cvm  = signature (default) | pin (the chip card asks for an online PIN, the stripe has
//                service code 201; the cardholder enters 1234)
package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class BluetoothPinPad extends CommunicationManagerBase {

    private static final int ERROR_CANCELLED = -2;
    private static final String PIN = "1234";
    private static final String NAME = "IVANOV/IVAN";
    private static final String PAN = "4276550000001238";
    private static final String EXPIRY = "2812";
    /** CDOL1 of the chip card: the data its cryptograms are computed over. */
    private static final String CDOL1 = "9F02069F03069F1A0295055F2A029A039C019F3704";

    private final Handler device = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();

    // the pad's memory
    private final Set<String> aids = new HashSet<>();
    private final Map<Integer, List<String[]>> dols = new HashMap<>();
    private int cardTimeoutMillis = 30000;
    private byte[] sessionKey;
    private int atc;
    private int ksnCounter;
    /** power-ons, key presses, swipes, jack insertions, ..., chip insertions (7), ..., commands (17) */
    final int[] counts = new int[18];
    private boolean contactlessOff;

    // the link and the transaction in play
    String model = "RP750x";
    String address;
    private CommunicationCallBack pending;
    private Runnable cardWait;
    private Map<String, String> tx;
    private List<String[]> cardApps;
    private String track2;
    private boolean tapped;

    @Override
    public synchronized boolean isConnected() {
        return address != null;
    }

    @Override
    public synchronized int openDevice(String identifier, CommunicationCallBack callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (identifier != null && adapter != null && adapter.isEnabled()) {
            for (BluetoothDevice d : adapter.getBondedDevices()) {
                if (identifier.equalsIgnoreCase(d.getAddress()) && d.getName() != null && d.getName().startsWith("RP750")) {
                    address = identifier;
                    counts[0]++;
                    return 0;
                }
            }
        }
        return ERROR_NO_DEVICE;
    }

    @Override
    public synchronized void closeDevice() {
        address = null;
        endExchange();
        tx = null;
    }

    @Override
    public synchronized int exchangeData(List<Byte> data, int timeoutMillis, final CommunicationCallBack cb) {
        if (address == null) {
            device.post(() -> cb.onError(ERROR_NO_DEVICE, "No device detected"));
            return 0;
        }
        if (pending != null) {
            return 1;
        }
        pending = cb;
        byte[] frame = new byte[data == null ? 0 : data.size()];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = data.get(i);
        }
        post(cb, cb::onSendOK);
        handle(frame, cb);
        return 0;
    }

    @Override
    public synchronized void cancelExchange() {
        final CommunicationCallBack cb = pending;
        if (cb != null) {
            endExchange();
            device.post(() -> cb.onError(ERROR_CANCELLED, "Cancel exchange success."));
        }
    }

    /** The pad takes the file in blocks of 1 KB, while it is open. */
    @Override
    public void downLoad(String filePath, DownloadCallback downloadCallback) {
        if (!isConnected()) {
            downloadCallback.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
            return;
        }
        byte[] file;
        try {
            file = Files.readAllBytes(Paths.get(filePath));
        } catch (IOException | RuntimeException e) {
            downloadCallback.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
            return;
        }
        int blocks = (file.length + 1023) / 1024;
        for (int block = 1; block <= blocks; block++) {
            downloadCallback.onDownloadProgress(block, blocks);
        }
        downloadCallback.onDownloadComplete();
    }

    private void endExchange() {
        pending = null;
        if (cardWait != null) {
            device.removeCallbacks(cardWait);
            cardWait = null;
        }
    }

    /** Posts an event of the exchange; it is dropped if the exchange has ended by then. */
    private void post(final CommunicationCallBack cb, final Runnable event) {
        device.post(() -> {
            synchronized (BluetoothPinPad.this) {
                if (pending != cb) {
                    return;
                }
            }
            event.run();
        });
    }

    private void progress(CommunicationCallBack cb, String code) {
        final byte[] b = unhex(code);
        post(cb, () -> cb.onProgress(b));
    }

    private void answer(final CommunicationCallBack cb, String data, String status) {
        final byte[] reply = unhex(data + status);
        device.post(() -> {
            synchronized (BluetoothPinPad.this) {
                if (pending != cb) {
                    return;
                }
                pending = null;
            }
            cb.onReceive(reply);
        });
    }

    private void handle(byte[] f, CommunicationCallBack cb) {
        String cmd = f.length >= 3 ? hex(f, 0, 3) : "";
        int len = f.length >= 6 ? (f[4] & 0xff) << 8 | (f[5] & 0xff) : 0;
        byte[] d = f.length >= 6 + len ? Arrays.copyOfRange(f, 6, 6 + len) : new byte[0];
        boolean framed = cmd.startsWith("FF81") || cmd.startsWith("FF87");
        counts[17]++;
        if (framed && f.length != 6 + len + 1) {
            answer(cb, "", "6700");
            return;
        }
        switch (cmd) {
            case "FF8802": // contactless on/off: the RP750x reads contact cards and stripes only
                contactlessOff = f.length > 3 && f[3] == 0;
                answer(cb, "", "9000");
                break;
            case "FF8124": // contactless kernel options
                answer(cb, "", model.equals("RP170c") ? "9000" : "6D00");
                break;
            case "FF0001":
                answer(cb, version(), "9000");
                break;
            case "FF8500":
                answer(cb, ksn(), "9000");
                break;
            case "FF8800": // battery level, per cent
                answer(cb, "64", "9000");
                break;
            case "FF8801":
                StringBuilder counters = new StringBuilder();
                for (int count : counts) {
                    counters.append(String.format("%08X", count));
                }
                answer(cb, counters.toString(), "9000");
                break;
            case "FF0302":
                swipe(cb);
                break;
            case "FF0400": // backlight, clear, display mode
                answer(cb, "", "9000");
                break;
            case "FF0500": // text: charset, length, row, column, text, 00
                answer(cb, "", f.length == 6 + (f[4] & 0xff) ? "9000" : "6700");
                break;
            case "FF0002":
                answer(cb, capabilities(), "9000");
                break;
            case "FF8101":
                aids.clear();
                answer(cb, "", "9000");
                break;
            case "FF8104": // CA keys: taken, as the card's offline data authentication is not played
            case "FF8102":
                answer(cb, "", "9000");
                break;
            case "FF8100":
                for (int i = 1, n = 0; n < (d[0] & 0xff); n++) {
                    int l = d[i] & 0xff;
                    aids.add(hex(d, i + 1, l));
                    i += 1 + l + 6; // AID, then version, lowest version, priority index, selection flag
                }
                answer(cb, "", "9000");
                break;
            case "FF8106":
                cardTimeoutMillis = (d[0] & 0xff) << 8 | (d[1] & 0xff);
                answer(cb, "", "9000");
                break;
            case "FF8107":
                List<String[]> dol = new ArrayList<>();
                for (int i = 0; i < d.length; ) {
                    int t = tagLength(d, i);
                    dol.add(new String[]{hex(d, i, t), hex(d, i + t, 1)});
                    i += t + 1;
                }
                dols.put(f[3] & 0xff, dol);
                answer(cb, "", "9000");
                break;
            case "FF8701":
                loadSessionKey(d, cb);
                break;
            case "FF8110":
                startTransaction(tlv(d), cb);
                break;
            case "FF8112":
                if (tx == null || cardApps == null) {
                    answer(cb, "", "6985");
                } else {
                    selectApplication(hex(d, 0, d.length), cb);
                }
                break;
            case "FF8113":
                transactionData(tlv(d), cb);
                break;
            case "FF8115":
                completeTransaction(tlv(d), cb);
                break;
            case "FF8116":
                if (tx != null && tx.containsKey("5A")) {
                    progress(cb, "C009");
                }
                tx = null;
                track2 = null;
                answer(cb, "", "9000");
                break;
            case "FF8400":
                encryptedDataStatus(cb);
                break;
            case "FF0800":
                if (f.length > 3 && (f[3] == 0x08 || f[3] == 0x09) && track2 != null) {
                    pinEntry(cb);
                    answer(cb, encryptPinBlock() + (f[3] == 0x08 ? ksn() : ""), "9000");
                } else {
                    answer(cb, "", "6985");
                }
                break;
            default:
                answer(cb, "", "6D00");
                break;
        }
    }

    private String capabilities() {
        // terminal type, terminal capabilities, additional capabilities, then contact, contactless
        // and stripe readers (1 = present) and the firmware version, 15 bytes (13 at the audio jack,
        // with a 1-byte version); the serial follows
        return "22" + "E0F0C8" + "6000A0A001" + (model.equals("RP170c") ? "010101" : "010001")
                + (model.equals("RP750x") ? "010203" : "01") + ascii(serial());
    }

    /** Model, boot, control and user file, key and PED versions; the RP750x's long form adds font,
     *  vendor files (P at 21: a parameter file), serial and Bluetooth address. */
    private String version() {
        boolean full = model.equals("RP750x");
        int w = full ? 64 : 48;
        String v = pad(model, 16) + pad("BOOT 1.02", w) + pad("CTRL 2.10", w) + pad("EMV 4.3", w) + pad("", 10)
                + pad("KEY 0001", 10) + pad("PED 3.0", 10);
        if (full) {
            v += pad("FONT 1.0", 64) + pad(pad("EMVPARAM", 21) + "P", 64) + pad(pad("CAPK", 21) + "P", 64)
                    + pad(pad("LOGO", 21) + "U", 64) + pad(pad("PROMPTS", 21) + "U", 64) + pad(serial(), 32) + pad(address, 19);
        }
        return ascii(v);
    }

    private static String pad(String s, int width) {
        return String.format("%-" + width + "s", s);
    }

    /** The card's stripe, or with no card a wait that times out; the RP100x puts the name, expiry,
     *  PAN ends and encrypted data in its reply instead of the tracks. */
    private void swipe(final CommunicationCallBack cb) {
        tx = null;
        track2 = null;
        String card = System.getProperty("landi.card", "chip");
        if (card.equals("none") || card.equals("tap")) {
            cardWait = () -> answer(cb, "", "6F01");
            device.postDelayed(cardWait, cardTimeoutMillis);
            return;
        }
        counts[2]++;
        String service = "pin".equals(System.getProperty("landi.cvm")) ? "201" : "101";
        String track1 = "%B" + PAN + "^" + NAME + "^" + EXPIRY + service + "0000000000000?";
        track2 = ";" + PAN + "=" + EXPIRY + service + "0000000000000?";
        if (model.equals("RP100x")) {
            answer(cb, String.format("%02X%02X00%02X", track1.length(), track2.length(), NAME.length())
                    + ascii(NAME + EXPIRY + PAN.substring(0, 4) + PAN.substring(12)) + encryptedData(), "9000");
        } else {
            answer(cb, "00" + shifted(track1, 0x20) + "00" + shifted(track2, 0x30), "9000");
        }
    }

    /** A track as the swipe reply has it: 2-byte length, then each character less the offset. */
    private static String shifted(String track, int offset) {
        StringBuilder sb = new StringBuilder(String.format("%04X", track.length()));
        for (char c : track.toCharArray()) {
            sb.append(String.format("%02X", c - offset));
        }
        return sb.toString();
    }

    /** The session key, or until one is loaded the pad's own key: its serial twice. */
    private byte[] key() {
        return sessionKey != null ? sessionKey : (serial() + serial()).getBytes(StandardCharsets.US_ASCII);
    }

    String serial() {
        String mac = address.replace(":", "");
        return mac.substring(mac.length() - 8).toUpperCase();
    }

    private void loadSessionKey(byte[] d, CommunicationCallBack cb) {
        // option 01: session key locator, 4 zero bytes, master key locator, 4 zero bytes, key (16),
        // check value (3 + 00), key id
        byte[] key = d.length < 36 ? null : Arrays.copyOfRange(d, 16, 32);
        if (key == null || !hex(tdes(key, new byte[8], false), 0, 3).equals(hex(d, 32, 3))) {
            answer(cb, "", "6988");
            return;
        }
        sessionKey = key;
        answer(cb, "", "9000");
    }

    private void startTransaction(Map<String, String> terminal, final CommunicationCallBack cb) {
        tx = new HashMap<>(terminal);
        tx.put("5F36", "02");
        tx.put("9F1E", ascii(serial()));
        tx.put("9F37", randomHex(4));
        tx.put("9B", "0000");
        track2 = null;
        cardApps = null;
        String card = System.getProperty("landi.card", "chip");
        boolean pin = "pin".equals(System.getProperty("landi.cvm"));
        progress(cb, "C00C");
        tapped = card.equals("tap") && model.equals("RP170c") && !contactlessOff;
        if (card.equals("none") || card.equals("tap") && !tapped) {
            cardWait = () -> answer(cb, "", "6F01");
            device.postDelayed(cardWait, cardTimeoutMillis);
        } else if (card.equals("stripe")) {
            String service = pin ? "201" : "101";
            String track1 = "%B" + PAN + "^" + NAME + "^" + EXPIRY + service + "0000000000000?";
            track2 = ";" + PAN + "=" + EXPIRY + service + "0000000000000?";
            answer(cb, "02" + track(1, track1) + track(2, track2), "9000");
        } else {
            if (!tapped) {
                progress(cb, "C000");
                counts[7]++;
            }
            tx.put("5A", PAN);
            tx.put("5F20", ascii(NAME));
            tx.put("5F24", EXPIRY + "31");
            tx.put("5F25", "230101");
            tx.put("5F34", "01");
            tx.put("57", PAN + "D" + EXPIRY + (pin ? "201" : "101") + "0000000000000F");
            tx.put("82", "3C00");
            tx.put("8C", CDOL1);
            tx.put("8E", "0000000000000000" + (pin ? "4203" : "") + "1E031F00");
            tx.put("9F09", "008C");
            tx.put("9F10", "06010A03A00000");
            tx.put("9F36", String.format("%04X", ++atc));
            cardApps = new ArrayList<>();
            cardApps.add(new String[]{"A0000000031010", "VISA CREDIT"});
            if (card.equals("chip2")) {
                cardApps.add(new String[]{"A0000000032010", "VISA ELECTRON"});
            }
            for (int i = cardApps.size() - 1; i >= 0; i--) {
                if (!aids.contains(cardApps.get(i)[0])) {
                    cardApps.remove(i);
                }
            }
            progress(cb, "C001");
            if (cardApps.size() == 1) {
                selectApplication(cardApps.get(0)[0], cb);
            } else {
                StringBuilder list = new StringBuilder(String.format("01%02X", cardApps.size()));
                for (int i = 0; i < cardApps.size(); i++) {
                    String[] app = cardApps.get(i);
                    list.append(String.format("%02X%s%02X%s%02X", app[0].length() / 2, app[0], app[1].length(), ascii(app[1]), i + 1));
                }
                answer(cb, list.toString(), "9000");
            }
        }
    }

    private void selectApplication(String aid, CommunicationCallBack cb) {
        for (String[] app : cardApps) {
            if (app[0].equals(aid)) {
                tx.put("4F", aid);
                tx.put("84", aid);
                tx.put("50", ascii(app[1]));
                tx.put("9F12", ascii(app[1]));
                tx.put("87", "01");
                progress(cb, "C002");
                if (tapped) { // the kernel reads the card in one go and asks for an online ARQC
                    tx.put("95", "0000008000");
                    tx.put("9F34", "1F0302");
                    generateAc("80");
                    answer(cb, "04" + dolData(4), "9000");
                    return;
                }
                answer(cb, "00" + dolData(0), "9000");
                return;
            }
        }
        answer(cb, "", "6A82");
    }

    private void transactionData(Map<String, String> terminal, CommunicationCallBack cb) {
        if (tx == null || !tx.containsKey("4F")) {
            answer(cb, "", "6985");
            return;
        }
        tx.putAll(terminal);
        // terminal risk management: every amount over the floor limit goes online
        long floorLimit = Long.parseLong(tx.getOrDefault("9F1B", "00000000"), 16);
        tx.put("95", Long.parseLong(tx.get("9F02")) > floorLimit ? "0000008000" : "0000000000");
        boolean pin = tx.get("8E").contains("4203");
        if (pin) {
            pinEntry(cb);
            tx.put("DF20", encryptPinBlock());
            tx.put("DF21", ksn());
            tx.put("9F34", "420300");
            tx.put("DF1F", "04");
        } else {
            tx.put("9F34", "1E0300");
            tx.put("DF1F", "02");
        }
        // first GENERATE AC: an ARQC, or an AAC when the TVR hits the terminal action code denial
        long denial = Long.parseLong(tx.getOrDefault("DF12", "0000000000"), 16) & Long.parseLong(tx.get("95"), 16);
        generateAc(denial != 0 ? "00" : "80");
        answer(cb, "01" + dolData(1), "9000");
    }

    private void completeTransaction(Map<String, String> host, CommunicationCallBack cb) {
        if (tx == null || !tx.containsKey("9F26")) {
            answer(cb, "", "6985");
            return;
        }
        tx.putAll(host);
        // second GENERATE AC: the card approves what the issuer approved
        generateAc("3030".equals(host.get("8A")) ? "40" : "00");
        answer(cb, tapped ? "01" + dolData(3) : "00" + dolData(2), "9000");
    }

    private void generateAc(String cid) {
        StringBuilder data = new StringBuilder();
        byte[] cdol = unhex(CDOL1);
        for (int i = 0; i < cdol.length; ) {
            int t = tagLength(cdol, i);
            String tag = hex(cdol, i, t);
            int l = cdol[i + t] & 0xff;
            data.append(fit(tag, tx.getOrDefault(tag, ""), l));
            i += t + 1;
        }
        data.append(tx.get("82")).append(tx.get("9F36")).append(cid);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(PAN.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
            tx.put("9F26", hex(mac.doFinal(unhex(data.toString())), 0, 8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        tx.put("9F27", cid);
    }

    private void pinEntry(CommunicationCallBack cb) {
        progress(cb, "C003");
        counts[1] += PIN.length() + 1;
        progress(cb, "C006");
        progress(cb, "C007");
    }

    /** ISO 9564 format 0 block of the PIN and the card's PAN, under the session key. */
    private String encryptPinBlock() {
        String pan = tx != null && tx.containsKey("5A") ? PAN : track2.substring(1, track2.indexOf('='));
        byte[] pinField = unhex(String.format("%02d%-14s", PIN.length(), PIN).replace(' ', 'F'));
        byte[] panField = unhex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            pinField[i] ^= panField[i];
        }
        return hex(tdes(key(), pinField, false), 0, 8);
    }

    private String ksn() {
        return "FFFF" + serial() + String.format("%08X", ksnCounter);
    }

    private void encryptedDataStatus(CommunicationCallBack cb) {
        if (track2 == null && (tx == null || !tx.containsKey("57"))) {
            answer(cb, "", "6A88");
            return;
        }
        answer(cb, encryptedData(), "9000");
    }

    private String encryptedData() {
        ksnCounter++;
        byte[] plain = track2 != null ? track2.getBytes(StandardCharsets.US_ASCII) : unhex(tx.get("57"));
        byte[] enc = tdes(key(), Arrays.copyOf(plain, (plain.length + 7) / 8 * 8), true);
        // status 02, reserved byte, 41 ASCII bytes starting with the KSN, 3 reserved bytes, then the
        // BER length and the encrypted track
        String text = String.format("%-41s", ksn());
        String length = enc.length < 0x80 ? String.format("%02X", enc.length) : String.format("81%02X", enc.length);
        return "0200" + ascii(text) + "000000" + length + hex(enc, 0, enc.length);
    }

    /** The reply DOL: fixed-length values in full, variable-length binary and own (DFxx) ones with a 2-byte length. */
    private String dolData(int which) {
        StringBuilder out = new StringBuilder();
        List<String[]> dol = dols.get(which);
        for (String[] e : dol == null ? new ArrayList<String[]>() : dol) {
            String tag = e[0], value = tx.getOrDefault(tag, "");
            if (tag.startsWith("DF") || Arrays.asList("4F", "57", "71", "72", "84", "8C", "8E", "91", "9F10", "9F1D").contains(tag)) {
                out.append(String.format("%04X", value.length() / 2)).append(value);
            } else {
                out.append(fit(tag, value, Integer.parseInt(e[1], 16)));
            }
        }
        return out.toString();
    }

    /** A value cut or padded to its length: the PAN with F, others with zero bytes. */
    private static String fit(String tag, String value, int bytes) {
        StringBuilder v = new StringBuilder(value.length() > bytes * 2 ? value.substring(0, bytes * 2) : value);
        while (v.length() < bytes * 2) {
            v.append(tag.equals("5A") ? 'F' : '0');
        }
        return v.toString();
    }

    private static String track(int number, String data) {
        return String.format("%02X0000%04X", number, data.length()) + ascii(data);
    }

    /** The TLV data of a transaction frame (1-byte lengths), by tag. */
    private static Map<String, String> tlv(byte[] d) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < d.length; ) {
            int t = tagLength(d, i);
            int l = d[i + t] & 0xff;
            m.put(hex(d, i, t), hex(d, i + t + 1, l));
            i += t + 1 + l;
        }
        return m;
    }

    private static int tagLength(byte[] d, int i) {
        int n = 1;
        if ((d[i] & 0x1f) == 0x1f) {
            while ((d[i + n++] & 0x80) != 0) {
            }
        }
        return n;
    }

    private static byte[] tdes(byte[] key16, byte[] data, boolean cbc) {
        try {
            byte[] key = Arrays.copyOf(key16, 24);
            System.arraycopy(key16, 0, key, 16, 8);
            Cipher c = Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
            if (cbc) {
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
            } else {
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
            }
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b, 0, bytes);
    }

    private static String ascii(String text) {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        return hex(b, 0, b.length);
    }

    private static String hex(byte[] b, int from, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < from + count && i < b.length; i++) {
            sb.append(String.format("%02X", b[i] & 0xff));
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
