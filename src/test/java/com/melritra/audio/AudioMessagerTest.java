/*
 * Tests the AudioMessager from DeviceFactory over simulated audio: the shadowed AudioTrack hands
 * every written block to the AudioJackReader held in reader, and the shadowed AudioRecord source
 * fills each read with what that reader says. AudioHandler callbacks are logged as short strings
 * in calls, and await idles the main looper while scanning them, so each step is a command on
 * messager followed by await on the expected callback's prefix. connect plugs in a reader, powers
 * on and runs executeConfig before the command tests. unplug stops the device and waits for the
 * audio threads to finish.
 */
package com.melritra.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.melritra.reader.AudioJackReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioMessagerTest.HeadphoneOut.class)
public class AudioMessagerTest {

    /** The reader on the headset jack; null when nothing is plugged in. */
    private static volatile AudioJackReader reader;

    /** The headphone output: plays in real time and reaches the reader (ShadowAudioTrack leaves short writes silent). */
    @Implements(AudioTrack.class)
    public static class HeadphoneOut extends ShadowAudioTrack {
        /**
         * Hands the samples to the reader, if one is plugged in, then sleeps for their play time
         * at 88200 samples a second, e.g. 8820 samples take 100 ms, and reports all of them
         * written.
         */
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) throws InterruptedException {
            // The volatile field is read once, so a change to null between the check and the call
            // cannot reach the reader.
            AudioJackReader r = reader;
            if (r != null) {
                r.hear(data, offset, size);
            }
            // Multiplying before dividing keeps short blocks from rounding to zero too early: 441
            // samples give 5 ms.
            Thread.sleep(size * 1000L / 88200);
            return size;
        }
    }

    /**
     * Callback tags in arrival order; await scans from the start, so it returns the earliest
     * match, even one left from an earlier step.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Set by onSwipeCompleted for the swipe test's field checks.
     */
    private CardData card;
    private AudioMessager messager;

    @Before
    public void setUp() {
        // Every test starts unplugged; connect or the test itself assigns a reader.
        reader = null;
        // The microphone: what the reader says, else silence; each read (half a second of sound) takes 20 ms.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                AudioJackReader r = reader;
                if (r != null) {
                    r.speak(data, offset, size, record.getSampleRate());
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set for the thread doing the read.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // Each callback appends a tag, with its argument where it has one; KSN bytes go through
        // Arrays.toString so tests compare them as text.
        messager = DeviceFactory.getController(new AudioHandler() {
            protected void onPowerOn() { calls.add("powerOn"); }
            protected void onStartSuccess() { calls.add("startSuccess"); }
            protected void onStartFailure() { calls.add("startFailure"); }
            protected void handleOvertime() { calls.add("overtime"); }
            protected void handleStopResult() { calls.add("stop"); }
            protected void handleGetVersionResult(String version) { calls.add("version " + version); }
            protected void handleGetKsnResult(byte[] random) { calls.add("ksn " + Arrays.toString(random)); }
            protected void handleSetKSN(int status) { calls.add("setKsn " + status); }
            protected void onSwipeCompleted(CardData cardData) { card = cardData; calls.add("swipe"); }
            protected void onSwipeError(int errorCode) { calls.add("swipeError " + errorCode); }
        });
    }

    @After
    public void unplug() throws InterruptedException {
        messager.stopDevice();
        // The record decoder's state is static: let this test's audio threads end before the next.
        for (int i = 0; i < 500 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t instanceof AudioRecordThread || t instanceof AudioToneThread); i++) {
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until a callback starting with the prefix arrives, and returns it. */
    private String await(String prefix) throws InterruptedException {
        // After 15 s it gives up and returns the whole log, so the failing assertEquals prints
        // every callback seen.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Runs what is posted to the main looper on each pass, so handler callbacks reach
            // calls.
            shadowOf(Looper.getMainLooper()).idle();
            for (String call : calls) {
                if (call.startsWith(prefix)) {
                    return call;
                }
            }
        }
        return calls.toString();
    }

    private void connect() throws InterruptedException {
        // The reader is plugged in before startDevice so the handshake after executeConfig has
        // something to answer.
        reader = new AudioJackReader();
        messager.startDevice();
        assertEquals("powerOn", await("powerOn"));
        messager.executeConfig();
        // The prefix start matches both startSuccess and startFailure, so a failed handshake shows
        // as a mismatch, not a timeout.
        assertEquals("startSuccess", await("start"));
    }

    @Test
    public void startPowersOnAndTheHandshakeFailsWithNoReader() throws Exception {
        // With reader null the microphone reads silence, so the handshake ends in startFailure.
        messager.startDevice();
        assertEquals("powerOn", await("powerOn"));
        messager.executeConfig();
        assertEquals("startFailure", await("start"));
    }

    @Test
    public void getVersionGivesTheReadersVersion() throws Exception {
        connect();
        messager.getVersion();
        assertEquals("version " + AudioJackReader.VERSION, await("version"));
    }

    @Test
    public void getKsnGivesTheReadersKsn() throws Exception {
        connect();
        messager.getKsn();
        assertEquals("ksn " + Arrays.toString(AudioJackReader.FACTORY_KSN), await("ksn"));
    }

    @Test
    public void setKsnLoadsTheNewKsn() throws Exception {
        connect();
        KeyKsn keyKsn = new KeyKsn();
        keyKsn.setOldKey(AudioJackReader.FACTORY_KEY);
        // The new key is the 16 characters of the string as bytes, not the value they spell in
        // hex.
        keyKsn.setNewKey("FEDCBA9876543210".getBytes());
        keyKsn.setKsn(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        messager.setKsn(keyKsn);
        assertEquals("setKsn " + AudioJackReader.OK, await("setKsn"));
        // Reading the KSN again shows the loaded KSN has replaced the factory one.
        messager.getKsn();
        assertEquals("ksn " + Arrays.toString(keyKsn.getKsn()), await("ksn"));
    }

    @Test
    public void swipeGivesCardData() throws Exception {
        connect();
        messager.waitForSwipe(10);
        // The assertion below splits this track into the first six digits, last four, name, expiry
        // and service code.
        reader.swipe("%B4761739001010010^DOE/JOHN^2512201000000000000?");
        assertEquals("swipe", await("swipe"));
        assertEquals("476173 0010 DOE/JOHN 2512 201", card.getfCardnumber() + " " + card.getL4pan() + " "
                + card.getName().trim() + " " + card.getExpiryDate() + " " + card.getServiceCode());
        assertEquals(Arrays.toString(AudioJackReader.FACTORY_KSN), Arrays.toString(card.getKsn()));
    }

    @Test
    public void noSwipeOvertimesAndABadSwipeIsAnError() throws Exception {
        connect();
        // waitForSwipe(1) with no swipe ends in overtime; a malformed track then gives swipeError
        // with BAD_READ.
        messager.waitForSwipe(1);
        assertEquals("overtime", await("overtime"));
        messager.waitForSwipe(10);
        // Awaiting swipeError is needed here, since the prefix swipe alone would match both swipe
        // outcomes.
        reader.swipe("%E?");
        assertEquals("swipeError " + AudioJackReader.BAD_READ, await("swipeError"));
    }

    @Test
    public void aReaderAnsweringOnlyTheAlternateProbeStarts() throws Exception {
        // This reader is built with 0xBC instead of the default, and start must still end in
        // startSuccess.
        reader = new AudioJackReader(0xBC);
        messager.startDevice();
        assertEquals("powerOn", await("powerOn"));
        messager.executeConfig();
        assertEquals("startSuccess", await("start"));
    }

    @Test
    public void lineNoiseLikeAnEmptyFrameLeavesLaterRepliesDecoded() throws Exception {
        connect();
        // Noise bytes reach the messager before the request; the version reply after them must
        // still decode.
        reader.noise(0x65, 0x56, 0);
        messager.getVersion();
        assertEquals("version " + AudioJackReader.VERSION, await("version"));
    }

    @Test
    public void aLongBufferIsPlayedToItsLastByte() throws Exception {
        reader = new AudioJackReader();
        // Runs an AudioToneThread on its own, without the messager, to see that the last bytes of
        // a long buffer reach the reader.
        AudioToneThread tone = new AudioToneThread(new Handler(Looper.getMainLooper()));
        tone.start();
        // 195 zero bytes, then the version request as the last 5
        byte[] data = new byte[200];
        // The fifth byte is the XOR of the four before it, a check byte.
        System.arraycopy(new byte[] {0x65, 0x56, 1, (byte) 0x8B, (byte) (0x65 ^ 0x56 ^ 1 ^ 0x8B)}, 0, data, 195, 5);
        tone.encodeAndQueue(data);
        short[] said = new short[1];
        // Reads one sample from the reader every 20 ms, up to 500 times or 10 s, until it is
        // nonzero, meaning the reader has begun to answer.
        for (int i = 0; i < 500 && said[0] == 0; i++) {
            Thread.sleep(20);
            reader.speak(said, 0, 1, 44100);
        }
        tone.stopPlayback();
        assertTrue("the reader answers", said[0] != 0);
    }
}
