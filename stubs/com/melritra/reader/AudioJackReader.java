// Stand-in for a Melritra audio-jack magnetic card reader (a device), the swiper on the headset jack
// that com.melritra.audio drives. hear() is the phone's headphone output reaching the reader: 16-bit
// stereo at 44.1 kHz, FSK on the left channel (5512 Hz = 0, 11025 Hz = 1, 32 frames a bit, UART bytes:
// start bit, 8 data bits LSB first, stop bits; between frames the idle carrier counts as 1).
// speak() is the reader's answer into the phone's microphone at the phone's sample rate: one square
// cycle a bit (3675 Hz = 0, 1837.5 Hz = 1), a lead of 1 bits, UART bytes LSB first, else silence.
// Frames both ways: 65 56 length payload checksum (XOR of 65 56 length payload); payload = channel,
// then (answers) status and data. A frame with a wrong checksum gets no answer. Answers by channel:
// BC/BD handshake probe -> [ch, OK] (new AudioJackReader(0xBC) answers BD only); 8B -> [8B, OK,
// VERSION]; 9C -> [9C, OK, KSN];
// BE old key(16) new key(16) KSN(10) -> [BE, OK] keeping the new key and KSN, or [BE, E2] when the
// old key is not the reader's (it starts with FACTORY_KEY and FACTORY_KSN).
// swipe(track1) is a card swiped through the head; the reader sends it unasked. A readable track 1
// (%B pan ^ name ^ yymm service-code ... ?) gives [A6, OK, n, n bytes of track 1 encrypted with the key
// (3DES ECB, zero padded), first 6 and last 4 PAN digits, name (26, space padded), yymm, service code,
// KSN]; anything else (a bad swipe) gives [A6, BAD_READ (E1)]. noise(bytes) is line noise on the
// microphone that decodes as those bytes. No system properties: the caller swipes.
package com.melritra.reader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AudioJackReader {

    public static final String VERSION = "MR-A1 V1.02";
    public static final byte[] FACTORY_KEY = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] FACTORY_KSN = {(byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xE0, 0, 0};
    public static final int OK = 0xAA, BAD_READ = 0xE1;
    private static final int BAD_KEY = 0xE2;

    private static final Pattern TRACK1 = Pattern.compile("%B(\\d{12,19})\\^([^^]{2,26})\\^(\\d{4})(\\d{3})[^?]*\\?");
    private static final short[] SILENCE = new short[1];

    private byte[] key = FACTORY_KEY.clone(), ksn = FACTORY_KSN.clone();
    // Hearing: sign and length of the current half cycle; the UART's last level, sample count since
    // the start bit's edge (-1 waiting) and the byte being shifted in; the frame being received.
    private int sign = 1, half, lastLevel = 1, position = -1, shift, received;
    private final byte[] frame = new byte[300];
    // Speaking: the bits still to send, one cycle each, and the cycle being played.
    private final ArrayDeque<Integer> bits = new ArrayDeque<>();
    private short[] cycle = SILENCE;
    private int cycleAt;
    private final int ignoredProbe;

    public AudioJackReader() {
        this(-1);
    }

    /** A reader whose firmware does not answer the handshake probe on this channel. */
    public AudioJackReader(int ignoredProbe) {
        this.ignoredProbe = ignoredProbe;
    }

    public void hear(short[] stereo, int offset, int length) {
        for (int i = offset; i < offset + length; i += 2) {
            int s = Integer.signum(stereo[i]);
            if (s == 0 || s == sign) {
                half++;
                continue;
            }
            // A half cycle of 4 samples is the 0 tone; 2 samples (the 1 tone) and longer (carrier) are 1.
            int level = half >= 4 && half <= 6 ? 0 : 1;
            for (int k = 0; k < half; k++) {
                uart(level);
            }
            sign = s;
            half = 1;
        }
    }

    private void uart(int level) {
        if (position < 0) {
            if (level == 0 && lastLevel == 1) {
                position = 0;
                shift = 0;
            }
        } else if (++position % 32 == 16) {
            int bit = position / 32;
            if (bit == 0 && level != 0) {
                position = -1;
            } else if (bit >= 1 && bit <= 8) {
                shift |= level << (bit - 1);
            } else if (bit == 9) {
                if (level == 1) {
                    received((byte) shift);
                }
                position = -1;
            }
        }
        lastLevel = level;
    }

    private void received(byte b) {
        if (received < 2 && b != (received == 0 ? 0x65 : 0x56)) {
            received = b == 0x65 ? 1 : 0;
            return;
        }
        frame[received++] = b;
        int end = received > 3 ? (frame[2] & 255) + 3 : -1;
        if (received == end + 1) {
            received = 0;
            if (end > 3 && checksum(frame, end) == b) {
                answer(Arrays.copyOfRange(frame, 3, end));
            }
        }
    }

    private synchronized void answer(byte[] command) {
        int channel = command[0] & 255;
        if ((channel == 0xBC || channel == 0xBD) && channel != ignoredProbe) {
            send(channel, OK);
        } else if (channel == 0x8B) {
            send(channel, OK, VERSION.getBytes(StandardCharsets.US_ASCII));
        } else if (channel == 0x9C) {
            send(channel, OK, ksn);
        } else if (channel == 0xBE) {
            boolean known = Arrays.equals(Arrays.copyOfRange(command, 1, 17), key);
            if (known) {
                key = Arrays.copyOfRange(command, 17, 33);
                ksn = Arrays.copyOfRange(command, 33, 43);
            }
            send(channel, known ? OK : BAD_KEY);
        }
    }

    public synchronized void swipe(String track1) {
        Matcher m = TRACK1.matcher(track1 == null ? "" : track1);
        if (!m.matches()) {
            send(0xA6, BAD_READ);
            return;
        }
        byte[] encrypted = encrypt(track1.getBytes(StandardCharsets.US_ASCII));
        String pan = m.group(1);
        String plain = pan.substring(0, 6) + pan.substring(pan.length() - 4) + String.format("%-26s", m.group(2)) + m.group(3) + m.group(4);
        send(0xA6, OK, new byte[] {(byte) encrypted.length}, encrypted, plain.getBytes(StandardCharsets.US_ASCII), ksn);
    }

    private byte[] encrypt(byte[] data) {
        byte[] key24 = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, key24, 16, 8);
        try {
            Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"));
            return des.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(int channel, int status, byte[]... data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x65);
        out.write(0x56);
        out.write(0);
        out.write(channel);
        out.write(status);
        for (byte[] d : data) {
            out.write(d, 0, d.length);
        }
        byte[] f = out.toByteArray();
        f[2] = (byte) (f.length - 3);
        f = Arrays.copyOf(f, f.length + 1);
        f[f.length - 1] = checksum(f, f.length - 1);
        play(f);
    }

    public synchronized void noise(int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        play(bytes);
    }

    /** A lead of 1 bits, the bytes as UART, and trailing 1 bits, so the last stop bit is followed by an edge. */
    private void play(byte[] bytes) {
        for (int i = 0; i < 16; i++) {
            bits.add(1);
        }
        for (byte b : bytes) {
            uartOut(b);
        }
        bits.add(1);
        bits.add(1);
    }

    private void uartOut(byte b) {
        bits.add(0);
        for (int k = 0; k < 8; k++) {
            bits.add(b >> k & 1);
        }
        bits.add(1);
    }

    private static byte checksum(byte[] f, int end) {
        byte sum = 0;
        for (int i = 0; i < end; i++) {
            sum ^= f[i];
        }
        return sum;
    }

    public synchronized void speak(short[] mono, int offset, int length, int sampleRate) {
        for (int i = offset; i < offset + length; i++) {
            if (cycleAt == cycle.length) {
                Integer bit = bits.poll();
                cycle = SILENCE;
                if (bit != null) {
                    cycle = new short[(int) Math.round(sampleRate / (bit == 1 ? 1837.5 : 3675.0))];
                    for (int k = 0; k < cycle.length; k++) {
                        cycle[k] = (short) (k < cycle.length / 2 ? 20000 : -20000);
                    }
                }
                cycleAt = 0;
            }
            mono[i] = cycle[cycleAt++];
        }
    }
}
