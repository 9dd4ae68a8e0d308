/*
 * Exercises each DeviceManager from RoamReaderUnifiedAPI through its public calls only. Results
 * come back asynchronously: status, replies, progress and found collect the handlers' callbacks,
 * and await idles the main looper in 10 ms steps until a condition holds. reply hands out replies
 * in arrival order through the taken cursor, so every command's answer must be consumed before the
 * next is checked. Audio-jack readers connect after plug sends a sticky headset intent; RP750x
 * readers are bonded through Host and activated before initialize. The properties landi.card,
 * landi.jack and bbpos.swipe choose how the readers behave, and reset clears them after each test.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.melnenia.pinpaddemo.host.Host;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader managers from their public calls, against the reader stand-ins: the Landi pad over
 * Bluetooth or at the audio jack (landi.jack, landi.card) and the BBPOS swiper (bbpos.swipe).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagersTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> status = new ArrayList<>();
    private final List<Map<Parameter, Object>> replies = new ArrayList<>();
    private final List<String> progress = new ArrayList<>();
    private final List<String> found = new ArrayList<>();
    /**
     * Index of the next reply to hand out; replies before it are already consumed.
     */
    private int taken;

    /**
     * Records event names only; the error message text is dropped.
     */
    private final DeviceStatusHandler statusHandler = new DeviceStatusHandler() {
        public void onConnected() {
            status.add("connected");
        }

        public void onDisconnected() {
            status.add("disconnected");
        }

        public void onError(String message) {
            status.add("error");
        }
    };

    /**
     * onProgress keeps only the text, e.g. 1/3 for a firmware block.
     */
    private final DeviceResponseHandler handler = new DeviceResponseHandler() {
        public void onResponse(Map<Parameter, Object> data) {
            replies.add(data);
        }

        public void onProgress(ProgressMessage message, String text) {
            progress.add(text);
        }
    };

    /**
     * Devices are logged by toString and the end of a search as complete, so expected results
     * compare as plain strings.
     */
    private final SearchListener searchListener = new SearchListener() {
        public void onDeviceDiscovered(Device device) {
            found.add(device.toString());
        }

        public void onDiscoveryComplete() {
            found.add("complete");
        }
    };

    @After
    public void reset() {
        System.clearProperty("landi.card");
        System.clearProperty("landi.jack");
        System.clearProperty("bbpos.swipe");
    }

    /**
     * Tries up to 500 times, each an idle and a 10 ms sleep, about 5 s, then asserts once more so
     * a timeout fails here.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the oldest unconsumed reply, waiting if none has arrived yet, and moves taken past
     * it.
     */
    private Map<Parameter, Object> reply() throws InterruptedException {
        await(() -> replies.size() > taken);
        return replies.get(taken++);
    }

    /**
     * Also asserts ResponseCode Success, printing the whole reply on failure, before returning the
     * one value.
     */
    private Object reply(Parameter key) throws InterruptedException {
        Map<Parameter, Object> r = reply();
        assertEquals(r.toString(), ResponseCode.Success, r.get(Parameter.ResponseCode));
        return r.get(key);
    }

    /**
     * Consumes the next reply and checks that it rejects command with NOT_SUPPORTED_BY_READER.
     */
    private void notSupported(Command command) throws InterruptedException {
        Map<Parameter, Object> r = reply();
        assertEquals(command, r.get(Parameter.Command));
        assertEquals(ErrorCode.NOT_SUPPORTED_BY_READER, r.get(Parameter.ErrorCode));
    }

    /** state 1: plugged in; microphone 1: a reader, not headphones. */
    private void plug(int microphone) {
        // A sticky broadcast stays delivered to receivers registered later, which
        // g2xFindsTheSwiperAndDecodesSwipes relies on by plugging in before initialize.
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", microphone));
    }

    /**
     * Initializes, plugs in a reader and waits for connected; a test sets landi.jack first where
     * the reader must identify as another model.
     */
    private DeviceManager connect(DeviceType type) throws InterruptedException {
        DeviceManager m = RoamReaderUnifiedAPI.getDeviceManager(type);
        m.initialize(ctx, statusHandler);
        plug(1);
        await(() -> status.contains("connected"));
        return m;
    }

    /**
     * Bonds the device through Host and activates it as the Bluetooth device before initialize, so
     * initialize opens that one.
     */
    private DeviceManager openRp750x(String name, String address) throws InterruptedException {
        new Host().bond(name, address);
        DeviceManager m = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP750x);
        m.getConfigurationManager().activateDevice(new Device(DeviceType.RP750x, CommunicationType.Bluetooth, name, address));
        m.initialize(ctx, statusHandler);
        await(() -> status.contains("connected"));
        return m;
    }

    /**
     * Status is cleared first so the check is exactly one disconnected, with no error, caused by
     * release.
     */
    private void release(DeviceManager m) throws InterruptedException {
        status.clear();
        m.release();
        await(() -> status.equals(Collections.singletonList("disconnected")));
    }

    @Test
    public void eachTypeHasItsManagerAndItsSearchFindsItsReaders() throws InterruptedException {
        // One RP750x and one other bonded device; the count below shows only the RP750x one is
        // reported.
        new Host().bond("RP750x-0001", "8C:DE:52:00:00:01").bond("Phone", "00:11:22:33:44:55");
        for (DeviceType type : DeviceType.values()) {
            DeviceManager m = RoamReaderUnifiedAPI.getDeviceManager(type);
            // G4x has no manager of its own; the G2x search reports a device named G4x instead.
            if (type == DeviceType.G4x) {
                assertNull(m);
            } else {
                assertEquals(type, m.getType());
                m.searchDevices(ctx, searchListener);
            }
        }
        // Advances the clock 5 s so searches that end on a timer report complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // 10 entries are 5 completes plus the 5 devices listed below, so the other bonded device
        // is not reported.
        await(() -> found.size() == 10);
        assertEquals(5, Collections.frequency(found, "complete"));
        assertTrue(found.containsAll(Arrays.asList("Device:RP750x:Bluetooth:RP750x-0001:8C:DE:52:00:00:01",
                "Device:RP350x:AudioJack:RP350x:Audio Jack", "Device:RP170c:AudioJack:RP170c:Audio Jack",
                "Device:RP100x:AudioJack:rp100x:Audio Jack", "Device:G2x:AudioJack:G4x:Audio Jack")));
    }

    @Test
    public void rp750xSearchReportsTheReaderAtTheJackAndThoseInRangeUntilItsTimeout() throws InterruptedException {
        // One reader in range but not bonded, and one reader at the jack.
        Host host = new Host().nearby("RP750x-0003", "8C:DE:52:00:00:03");
        plug(1);
        RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP750x).searchDevices(ctx, searchListener);
        host.settle();
        // The jack reader comes first, as an RP750x over AudioJack named RP350x, then the device
        // in range; complete waits for the 5 s advance.
        assertEquals(Arrays.asList("Device:RP750x:AudioJack:RP350x:Audio Jack", "Device:RP750x:Bluetooth:RP750x-0003:8C:DE:52:00:00:03"), found);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("complete", found.get(2));
    }

    @Test
    public void rp350xOpensWhenAReaderIsPluggedAndAnswersAsOne() throws InterruptedException {
        DeviceManager m = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP350x);
        m.initialize(ctx, statusHandler);
        // plug(0) means headphones, so the manager reports disconnected then error before a reader
        // is plugged.
        plug(0);
        await(() -> status.equals(Arrays.asList("disconnected", "error")));
        plug(1);
        await(() -> status.contains("connected"));

        ConfigurationManager c = m.getConfigurationManager();
        c.readVersion(handler);
        assertTrue(reply(Parameter.ReaderVersion).toString().startsWith("RP350x          BOOT"));
        c.retrieveKSN(handler);
        // The KSN is 20 hex digits: a fixed 12-digit prefix and 8 more.
        assertTrue(reply(Parameter.KSN).toString().matches("FFFF03500001[0-9A-F]{8}"));
        c.getBatteryStatus(handler);
        assertEquals(100, reply(Parameter.BatteryLevel));
        TransactionManager t = m.getTransactionManager();
        t.waitForMagneticCardSwipe(handler);
        Map<Parameter, Object> r = reply();
        assertEquals(ResponseCode.Success, r.get(Parameter.ResponseCode));
        assertEquals("4276550000001238", r.get(Parameter.PAN));
        assertEquals("IVAN", r.get(Parameter.CardHolderName));
        assertTrue(r.get(Parameter.KSN).toString().startsWith("FFFF03500001"));
        assertTrue(r.get(Parameter.PackedEncryptedTrack).toString().startsWith("$99$"));
        // With no card the swipe wait stays open until stopWaiting cancels it, and that cancel
        // comes back as a reply of its own.
        System.setProperty("landi.card", "none");
        t.waitForMagneticCardSwipe(handler);
        t.stopWaitingForMagneticCardSwipe();
        assertEquals(ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand, reply().get(Parameter.ErrorCode));

        c.enableContactless(handler);
        notSupported(Command.EnableContactless);
        c.getDeviceStatistics(handler);
        notSupported(Command.DeviceStatistics);
        // The manager holds the audio jack while open and gives it up on release.
        assertTrue(AudioJackManager.getInstance(ctx).holdsAudio());
        release(m);
        assertFalse(AudioJackManager.getInstance(ctx).holdsAudio());
    }

    @Test
    public void rp170cReadsAContactlessCard() throws InterruptedException {
        // The jack reader answers as RP170c before connect runs.
        System.setProperty("landi.jack", "RP170c");
        DeviceManager m = connect(DeviceType.RP170c);
        ConfigurationManager c = m.getConfigurationManager();
        // Each configuration call's reply is consumed and checked for Success before the next
        // call.
        c.submitContactlessAIDList(Collections.singleton(new ApplicationIdentifier("A000000003", "1010", "0001", "0001", "00", "01")), handler);
        reply(Parameter.Command);
        c.setContactlessOnlineDOL(Arrays.asList(Parameter.ApplicationCryptogram, Parameter.CryptogramInformationData), handler);
        reply(Parameter.Command);
        c.setContactlessResponseDOL(Collections.singletonList(Parameter.CryptogramInformationData), handler);
        reply(Parameter.Command);

        // tap presents a contactless card for the transaction that follows.
        System.setProperty("landi.card", "tap");
        // EMVStartTransaction takes its terminal and amount data as string values in a
        // Parameter-keyed map.
        Map<Parameter, Object> start = new EnumMap<>(Parameter.class);
        start.put(Parameter.Command, Command.EMVStartTransaction);
        start.put(Parameter.TransactionCurrencyCode, "0643");
        start.put(Parameter.TransactionType, "00");
        start.put(Parameter.TransactionDate, "240101");
        start.put(Parameter.AmountAuthorizedNumeric, "000000001000");
        start.put(Parameter.TerminalCapabilities, "E0F0C8");
        start.put(Parameter.TerminalType, "22");
        start.put(Parameter.AdditionalTerminalCapabilities, "6000A0A001");
        start.put(Parameter.DefaultValueForDDOL, "9F3704");
        start.put(Parameter.AuthorizationResponseCodeList, "3030");
        m.getTransactionManager().sendCommand(start, handler);
        Map<Parameter, Object> r = reply();
        // The start step answers with the online DOL, CID 80 and an encrypted track; completing
        // with online result 01 then gives the response DOL with CID 40.
        assertEquals(ResponseType.CONTACTLESS_ONLINE_DOL, r.get(Parameter.ResponseType));
        assertEquals("80", r.get(Parameter.CryptogramInformationData));
        assertTrue(r.get(Parameter.PackedEncryptedTrack).toString().startsWith("$77$"));

        Map<Parameter, Object> complete = new EnumMap<>(Parameter.class);
        complete.put(Parameter.Command, Command.EMVCompleteTransaction);
        complete.put(Parameter.ResultofOnlineProcess, "01");
        complete.put(Parameter.AuthorizationResponseCode, "3030");
        m.getTransactionManager().sendCommand(complete, handler);
        r = reply();
        assertEquals(ResponseType.CONTACTLESS_RESPONSE_DOL, r.get(Parameter.ResponseType));
        assertEquals("40", r.get(Parameter.CryptogramInformationData));

        // RP170c rejects user interface options as unsupported.
        c.setUserInterfaceOptions(30, LanguageCode.ENGLISH, (byte) 1, (byte) 1, handler);
        notSupported(Command.ConfigureUserInterfaceOptions);
        release(m);
    }

    @Test
    public void rp100xSwipeCarriesTheEncryptedData() throws InterruptedException {
        DeviceManager m = connect(DeviceType.RP100x);
        TransactionManager t = m.getTransactionManager();
        t.waitForMagneticCardSwipe(handler);
        Map<Parameter, Object> r = reply();
        assertEquals(ResponseCode.Success, r.get(Parameter.ResponseCode));
        // RP100x masks the middle of the PAN, where RP350x returned 4276550000001238 whole.
        assertEquals("4276XXXXXXXX1238", r.get(Parameter.PAN));
        assertEquals("IVANOV/IVAN", r.get(Parameter.CardHolderName));
        assertTrue(r.get(Parameter.KSN).toString().startsWith("FFFF01000001"));
        assertTrue(r.get(Parameter.PackedEncryptedTrack).toString().startsWith("$99$"));

        m.getConfigurationManager().getBatteryStatus(handler);
        notSupported(Command.BatteryInfo);
        // A map holding only the command is enough, since RP100x rejects EMV start outright.
        t.sendCommand(Collections.singletonMap(Parameter.Command, Command.EMVStartTransaction), handler);
        notSupported(Command.EMVStartTransaction);
        release(m);
    }

    @Test
    public void rp750xDisplayPinEntryStatisticsAndVersion() throws InterruptedException {
        DeviceManager m = openRp750x("RP750x-0002", "8C:DE:52:00:00:02");
        ConfigurationManager c = m.getConfigurationManager();

        // Back light and text succeed, while the screensaver is answered as an unsupported
        // DisplayControl.
        DisplayControl display = c.getDisplayControl();
        display.enableBackLight(true, handler);
        reply(Parameter.Command);
        display.writeText(1, 0, DisplayTextCharset.EMVL1, "414243", handler);
        reply(Parameter.Command);
        display.startScreensaver(handler);
        notSupported(Command.DisplayControl);

        // A card swipe comes before the PIN prompts, and both prompts then succeed.
        m.getTransactionManager().waitForMagneticCardSwipe(handler);
        reply(Parameter.Track2Data);
        KeyPadControl keypad = c.getKeypadControl();
        // The TDES prompt returns a 16 hex digit PIN block and a KSN starting FFFF52000002, built
        // from the address's last bytes 52:00:00:02.
        keypad.promptPinTDESBlockWithEncryptedPAN(LanguageCode.ENGLISH, "00", "00010001", "1238", null, false, 12800, handler);
        Map<Parameter, Object> r = reply();
        assertTrue(r.get(Parameter.EncryptedIsoPinBlock).toString().matches("[0-9A-F]{16}"));
        assertTrue(r.get(Parameter.KSN).toString().startsWith("FFFF52000002"));
        keypad.promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode.ENGLISH, "00", "00010001", "1238", false, 12800, handler);
        assertTrue(reply(Parameter.EncryptedIsoPinBlock).toString().matches("[0-9A-F]{16}"));
        // After a swipe wait that is stopped with no card, the same PIN prompt answers Error.
        System.setProperty("landi.card", "none");
        m.getTransactionManager().waitForMagneticCardSwipe(handler);
        m.getTransactionManager().stopWaitingForMagneticCardSwipe();
        // The cancel reply is consumed without checks.
        reply();
        keypad.promptPinTDESBlockWithEncryptedPAN(LanguageCode.ENGLISH, "00", "00010001", "1238", null, false, 12800, handler);
        assertEquals(ResponseCode.Error, reply().get(Parameter.ResponseCode));

        c.getDeviceStatistics(handler);
        r = reply();
        // Only lower bounds are checked: at least 10 key hits and 1 swipe.
        assertTrue((Integer) r.get(Parameter.SystemCountKeyHit) >= 10);
        assertTrue((Integer) r.get(Parameter.SystemCountTotalSwipes) >= 1);
        c.readVersion(handler);
        // The version info carries serial 52000002, the same digits as the end of address
        // 8C:DE:52:00:00:02.
        assertTrue(reply(Parameter.ReaderVersionInfo).toString().contains(":serial=52000002"));
        release(m);
    }

    @Test
    public void rp750xInitializesAtTheJackThenTwiceOverBluetooth() throws InterruptedException {
        // First an audio-jack device is activated and initialized, then openRp750x switches to
        // Bluetooth, and a third initialize must report connected again.
        DeviceManager m = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP750x);
        m.getConfigurationManager().activateDevice(new Device(DeviceType.RP750x, CommunicationType.AudioJack, "RP350x", "Audio Jack"));
        m.initialize(ctx, statusHandler);
        openRp750x("RP750x-0005", "8C:DE:52:00:00:05");
        // Clearing status makes the next await see a connected caused by this initialize only.
        status.clear();
        m.initialize(ctx, statusHandler);
        await(() -> status.contains("connected"));
        release(m);
    }

    @Test
    public void rp750xTakesAFirmwareFileInBlocks() throws Exception {
        DeviceManager m = openRp750x("RP750x-0004", "8C:DE:52:00:00:04");
        File file = File.createTempFile("firmware", ".bin");
        // 2500 zero bytes arrive in three blocks, reported as 1/3 to 3/3 through onProgress.
        Files.write(file.toPath(), new byte[2500]);
        m.getConfigurationManager().updateFirmware(file.getPath(), handler);
        assertEquals(ResponseCode.Success, reply().get(Parameter.ResponseCode));
        assertEquals(Arrays.asList("1/3", "2/3", "3/3"), progress);
        // A path that does not exist gives DOWNLOAD_ERROR_FILEPATH_WRONG.
        m.getConfigurationManager().updateFirmware(file.getPath() + ".missing", handler);
        assertEquals(ErrorCode.DOWNLOAD_ERROR_FILEPATH_WRONG, reply().get(Parameter.ErrorCode));
        release(m);
    }

    @Test
    public void g2xReportsTheSwiperPluggedInAfterInitializeAndPulledOut() throws InterruptedException {
        DeviceManager m = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.G2x);
        m.initialize(ctx, statusHandler);
        plug(1);
        // Exactly one connected, with no error before it.
        await(() -> status.equals(Collections.singletonList("connected")));
        // state 0 unplugs, and the manager must add disconnected.
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        await(() -> status.equals(Arrays.asList("connected", "disconnected")));
        release(m);
    }

    @Test
    public void g2xWithoutItsSwiperAnswersErrorsAndThenSwipes() throws InterruptedException {
        DeviceManager m = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.G2x);
        TransactionManager t = m.getTransactionManager();
        t.waitForMagneticCardSwipe(handler); // no swiper before initialize: nothing to start or stop
        t.stopWaitingForMagneticCardSwipe();
        // Before initialize the version read fails with ERROR_READING_VERSION.
        m.getConfigurationManager().readVersion(handler);
        assertEquals(ErrorCode.ERROR_READING_VERSION, reply().get(Parameter.ErrorCode));
        m.initialize(ctx, statusHandler);
        m.getConfigurationManager().retrieveKSN(handler); // none plugged in
        assertEquals(ErrorCode.ERROR_READING_KSN, reply().get(Parameter.ErrorCode));
        plug(1);
        await(() -> status.contains("connected"));
        // DECODE_CRC_ERROR makes the next swipe fail; the reply names the command and
        // G4X_DECODE_CRC_ERROR.
        System.setProperty("bbpos.swipe", "DECODE_CRC_ERROR");
        t.waitForMagneticCardSwipe(handler);
        Map<Parameter, Object> r = reply();
        assertEquals(Command.WaitForMagneticCardSwipe, r.get(Parameter.Command));
        assertEquals(ErrorCode.G4X_DECODE_CRC_ERROR, r.get(Parameter.ErrorCode));
        release(m);
    }

    @Test
    public void g2xFindsTheSwiperAndDecodesSwipes() throws InterruptedException {
        // The sticky plug is sent before initialize, and the manager still finds the swiper.
        plug(1);
        DeviceManager m = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.G2x);
        m.initialize(ctx, statusHandler);
        await(() -> status.contains("connected"));
        ConfigurationManager c = m.getConfigurationManager();
        TransactionManager t = m.getTransactionManager();
        t.waitForMagneticCardSwipe(handler);
        Map<Parameter, Object> r = reply();
        assertEquals(ResponseCode.Success, r.get(Parameter.ResponseCode));
        assertEquals("476173XXXXXX0119", r.get(Parameter.PAN));
        assertTrue(r.get(Parameter.PackedEncryptedTrack).toString().startsWith("$38$"));
        c.retrieveKSN(handler);
        // The KSN read afterwards equals the one carried in the swipe reply.
        assertEquals(r.get(Parameter.KSN), reply(Parameter.KSN));
        c.readVersion(handler);
        assertTrue(reply(Parameter.ReaderVersion).toString().startsWith("Firmware Version : 3.1.2"));

        System.setProperty("bbpos.swipe", "DECODE_CRC_ERROR");
        t.waitForMagneticCardSwipe(handler);
        assertEquals(ErrorCode.G4X_DECODE_CRC_ERROR, reply().get(Parameter.ErrorCode));
        System.setProperty("bbpos.swipe", "none");
        // A command timeout of 1 with no swipe and 2 s of looper time yields ReaderTimeout.
        c.setCommandTimeout(1);
        t.waitForMagneticCardSwipe(handler);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ErrorCode.ReaderTimeout, reply().get(Parameter.ErrorCode));
        // A wait stopped at once must send no reply, else reply(Parameter.PAN) would consume it
        // and fail its Success check.
        t.waitForMagneticCardSwipe(handler);
        t.stopWaitingForMagneticCardSwipe();
        shadowOf(Looper.getMainLooper()).idle();
        System.setProperty("bbpos.swipe", "card");
        t.waitForMagneticCardSwipe(handler);
        assertEquals("476173XXXXXX0119", reply(Parameter.PAN));

        c.getBatteryStatus(handler);
        notSupported(Command.BatteryInfo);
        release(m);
    }
}
