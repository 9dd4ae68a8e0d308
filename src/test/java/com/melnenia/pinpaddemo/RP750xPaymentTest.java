/*
 * Drives payments and refunds on a bonded RP750x through the demo's screens with Host, pressing
 * labelled controls and checking the dumped screen text after each step. The system properties
 * landi.card and landi.cvm pick the card and the verification path, and TestData holds the amount
 * and the gateway password; reset puts all four back after each test so no test inherits another's
 * setup. Most tests start from payOnNewPinPad, which leaves the screen on whatever the pin pad
 * flow shows first. The last test works on RP750xReader directly and records its callback names
 * through a dynamic proxy.
 */
package com.melnenia.pinpaddemo;

import android.os.Looper;
import android.widget.ListView;

import com.melnenia.lib.reader.BasePinpadReader;
import com.melnenia.lib.reader.RP750xReader;
import com.melnenia.lib.reader.utils.PinpadBluetoothDevice;
import com.melnenia.pinpaddemo.activities.MainActivity_;
import com.melnenia.pinpaddemo.activities.pinpad.BluetoothDeviceAdapter;
import com.melnenia.pinpaddemo.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Payments and refunds on the RP750x pin pad from the demo screens, as a person goes through them
 * with the start command; the pin pad stand-in's card and CVM come from landi.card and landi.cvm.
 */
@RunWith(RobolectricTestRunner.class)
public class RP750xPaymentTest {

    /**
     * Clears the card and CVM properties and restores the TestData amount and password, which
     * tests change mid-run, so the next test starts from the defaults.
     */
    @After
    public void reset() {
        System.clearProperty("landi.card");
        System.clearProperty("landi.cvm");
        TestData.amount = 10.00;
        TestData.PASSWORD = "demo";
    }

    /**
     * Builds a Host with gateway() and one bonded device, opens the main screen, presses «Оплата»
     * and picks row 0 of the device list, then hands the Host back for the next step.
     */
    private static Host payOnNewPinPad() throws Exception {
        Host h = new Host().gateway().bond("RP750x-0001", "00:11:22:33:44:55").launch(MainActivity_.class);
        h.press("Оплата");
        h.pick(0);
        return h;
    }

    /**
     * Puts the whole screen in the failure message so a mismatch shows what was actually
     * displayed.
     */
    private static void expect(Host h, String text) {
        String screen = h.screen();
        assertTrue(screen, screen.contains(text));
    }

    @Test
    public void newDeviceNamesReplaceTheListedRows() throws Exception {
        Host h = new Host().gateway().bond("RP750x-0001", "00:11:22:33:44:55").launch(MainActivity_.class);
        h.press("Оплата");
        // Takes the adapter behind the lwPaired list so names can be set on it directly, without a
        // scan.
        BluetoothDeviceAdapter adapter = (BluetoothDeviceAdapter) ((ListView) h.activity().findViewById(R.id.lwPaired)).getAdapter();
        adapter.setDeviceNames(Arrays.asList("RP750x-0001", "RP750x-0002"));
        // After settle the list must show the new names, with the second in row 1, instead of only
        // the bonded device.
        h.settle();
        expect(h, "1: RP750x-0002");
    }

    @Test
    public void chipPaymentWithSignatureThenRefund() throws Exception {
        Host h = payOnNewPinPad();
        expect(h, "Сумма к оплате:");
        h.press("Продолжить");
        expect(h, "Поставьте подпись.");
        h.press("ok");
        h.sign();
        h.press("Продолжить");
        expect(h, "Оплата проведена");
        // The payment's number is kept so the refund can be checked to carry a different number of
        // its own.
        String number = TestData.TRANSACTION_INFO.getMelneniaTransactionNumber();
        h.press("На главную");
        h.press("Возврат последней оплаты");
        expect(h, "Сумма к возврату:");
        h.sign();
        h.press("Продолжить");
        expect(h, "Возврат проведён");
        assertTrue(!number.equals(TestData.REFUND_INFO.getMelneniaTransactionNumber()));
        h.press("На главную");
        expect(h, "== MainActivity_");
    }

    @Test
    public void backStopsTheCardWaitAndATimedOutWaitStartsAgain() throws Exception {
        // With card none the pin pad reports no card, so the flow stays on the «вставьте карту»
        // prompt.
        System.setProperty("landi.card", "none");
        Host h = payOnNewPinPad();
        expect(h, "вставьте карту");
        h.back();
        expect(h, "== MainActivity_");
        // the linked pin pad is used again, and the stopped wait leaves no error behind
        h.press("Оплата");
        expect(h, "вставьте карту");
        System.setProperty("landi.card", "chip");
        // Lets the main looper's timers up to 31 seconds fire, so the timed-out card wait is begun
        // again and, with the card now chip, reaches «Сумма к оплате:».
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        h.settle();
        expect(h, "Сумма к оплате:");
        h.press("Отмена");
        expect(h, "Транзакция отменена.");
        h.press("ok");
        expect(h, "== MainActivity_");
    }

    @Test
    public void gatewayErrorAndDeclinedCardShowTheirMessageAndReturn() throws Exception {
        // A wrong gateway password makes the first payment fail, and the screen shows the login
        // error text.
        TestData.PASSWORD = "wrong";
        Host h = payOnNewPinPad();
        expect(h, "Неправильный логин или пароль");
        h.press("ok");
        expect(h, "== MainActivity_");
        TestData.PASSWORD = "demo";
        // a signature cancelled after that auth error is a cancelled transaction, not an auth error
        h.press("Оплата");
        h.press("Отмена");
        expect(h, "Транзакция отменена.");
        h.press("ok");
        // The amount is set to 10.13 before this payment, and the expected result is the issuer
        // decline with code 05.
        TestData.amount = 10.13;
        h.press("Оплата");
        h.sign();
        h.press("Продолжить");
        expect(h, "Операция отклонена банком-эмитентом (код 05)");
        h.press("ok");
        expect(h, "== MainActivity_");
    }

    @Test
    public void chipAndStripePaymentsWithPin() throws Exception {
        // With landi.cvm=pin no signature step appears: the payment is done straight after the
        // device pick; the second payment then uses the stripe card.
        System.setProperty("landi.cvm", "pin");
        Host h = payOnNewPinPad();
        expect(h, "Оплата проведена");
        h.press("На главную");
        System.setProperty("landi.card", "stripe");
        h.press("Оплата");
        expect(h, "Оплата проведена");
        h.press("На главную");
    }

    @Test
    public void cardWithTwoApplicationsAsksWhichToUse() throws Exception {
        // chip2 gives a card with two applications, so the screen lists them and pick(1) chooses
        // the second, whose name then appears on the receipt screen.
        System.setProperty("landi.card", "chip2");
        Host h = payOnNewPinPad();
        expect(h, "1: VISA ELECTRON");
        h.pick(1);
        h.sign();
        h.press("Продолжить");
        expect(h, "Карта: VISA ELECTRON");
        h.press("На главную");
    }

    @Test
    public void startRightAfterAStopWithTransactionStopWaitsForTheRelease() throws Exception {
        Host h = new Host().bond("RP750x-0001", "00:11:22:33:44:55");
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        RP750xReader reader = RP750xReader.getInstance();
        // The proxy records each callback's method name and answers false for boolean methods and
        // null for all others.
        reader.updateContextAndIntf(RuntimeEnvironment.getApplication(), (BasePinpadReader.PinpadReaderCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{BasePinpadReader.PinpadReaderCallback.class}, (p, m, a) -> {
                    calls.add(m.getName());
                    return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
        reader.start();
        reader.selectDevice(new PinpadBluetoothDevice("00:11:22:33:44:55", "RP750x-0001"));
        // Settles up to 20 times until onConfiguring is seen, so stop is called after configuring
        // has begun.
        for (int i = 0; i < 20 && !calls.contains("onConfiguring"); i++) h.settle();
        // Clearing here leaves in calls only what stop(true) and the following start cause.
        calls.clear();
        reader.stop(true);
        reader.start();
        // the stopped session's manager is released before the new session connects on it
        assertEquals("[onStop, onConnecting]", calls.toString());
        h.settle();
    }
}
