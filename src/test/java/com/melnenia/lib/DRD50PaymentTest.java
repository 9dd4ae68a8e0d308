/*
 * Sets up each scenario through two levers: the system property datecs.card picks the card the
 * reader sees, and sticky headset-plug broadcasts make the reader present or absent. Every test
 * calls start, which clears the event log and begins a transaction. The shared callback turns each
 * event into a short string, and await pumps the main looper until a string with the given prefix
 * appears. setUp plugs the reader and logs in first, and tearDown stops the transaction and clears
 * the property so no test leaks into the next.
 */
package com.melnenia.lib;

import android.app.Activity;
import android.content.Intent;

import com.melnenia.lib.beans.TerminalType;
import com.melnenia.lib.models.AuthModel;
import com.melnenia.lib.models.PaymentModelIntf;
import com.melnenia.lib.rest.params.PaymentParams;
import com.melnenia.pinpaddemo.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static android.os.Looper.getMainLooper;
import static com.melnenia.lib.MelneNiaApi.OperationType.PAYMENT;
import static com.melnenia.lib.MelneNiaApi.OperationType.REFUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** DRD50 payments and refunds through MelneNiaApi.startTransaction, with the reader and gateway stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DRD50PaymentTest {

    private final MelneNiaApi api = MelneNiaApi.getInstance();
    /**
     * Callbacks may run off the test thread, so the list is synchronized, and await still locks it
     * while iterating, as a synchronized list needs.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Written by callbacks and read by the test thread, hence volatile; result keeps the last
     * success only.
     */
    private volatile TransactionResult result;
    private volatile List<String> applications;
    /**
     * Hook run inside cardDetected before it returns, so a hook that blocks holds back whatever
     * called cardDetected.
     */
    private volatile Runnable onCard;
    private Activity activity;

    private final PaymentModelIntf.PaymentModelCallback callback = new PaymentModelIntf.PaymentModelCallback() {
        public void cardDetected() {
            events.add("card");
            if (onCard != null) onCard.run();
        }
        public void requestSended() { events.add("request"); }
        public void disconnected() { events.add("disconnected"); }
        public void connected() { events.add("connected"); }
        public void applicationSelection(List<String> list) { applications = list; events.add("applications"); }
        public void fallback(String msg) { events.add("fallback: " + msg); }
        public void transactionSuccess(TransactionResult r) { result = r; events.add("success"); }
        // Keeps the full error text after the prefix so tests can match exact messages, then calls
        // errorReaded on the result.
        public void transactionError(TransactionResult r) { events.add("error: " + r.getError()); r.errorReaded(); }
        public void authError(String error) { events.add("auth: " + error); }
    };

    @Before
    public void setUp() throws Exception {
        new Host().gateway();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Announces the reader as plugged in before login and before any transaction.
        plug(1);
        // Logged in beforehand, so a request cut short by a test leaves no login in flight.
        AuthModel.getInstance().auth("demo@melnenia.test", "demo", activity, new AuthModel.Callback() {
            public void success() { events.add("login"); }
            public void error(String error) { events.add("auth: " + error); }
        });
        await("login");
    }

    @After
    public void tearDown() throws Exception {
        finish();
        System.clearProperty("datecs.card");
    }

    private void plug(int state) {
        // Sticky, so a receiver registered later still gets the last state; state 1 means plugged
        // and 0 unplugged, and microphone 1 marks a headset with a microphone.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1));
    }

    private void start(String card, MelneNiaApi.OperationType type, double amount, String number) throws MelneNiaException {
        // Set before startTransaction, with events cleared, so the log holds only this
        // transaction's events.
        System.setProperty("datecs.card", card);
        events.clear();
        PaymentParams params = new PaymentParams("demo@melnenia.test", "demo", null, null, "Кофе", amount, 0.0, null,
                type, TerminalType.DATECS_DRD50, number);
        // Without a signature startTransaction throws, as paymentNeedsASignature shows.
        params.setSignature(new byte[]{1, 2, 3});
        api.startTransaction(activity, params, callback);
    }

    /** Stops the transaction and lets the reader's delayed power-off (200 ms) pass. */
    private void finish() throws InterruptedException {
        api.stopTransaction();
        // 300 ms leaves 100 ms beyond the 200 ms power-off.
        Thread.sleep(300);
    }

    private void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            // Advances the main looper's clock by 50 ms and runs what falls due, while the 20 ms
            // sleep gives other threads real time, so looper time runs ahead of wall time.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private void await(String event) throws InterruptedException {
        // Up to 600 rounds of run(20), each lasting at least 20 ms of wall time.
        for (int i = 0; i < 600; i++) {
            synchronized (events) {
                // Prefix match, so await("error") is met by any error: event whatever its message.
                for (String e : events) if (e.startsWith(event)) return;
            }
            run(20);
        }
        fail("no " + event + " in " + events);
    }

    /** Starts a chip payment and returns once its init request is queued on the main looper, not yet sent. */
    private void startHeldBeforeInit(String card) throws Exception {
        CountDownLatch go = new CountDownLatch(1);
        // Blocks cardDetected until go is counted down, so the transaction cannot move past card
        // detection while await pumps the looper.
        onCard = () -> {
            try {
                go.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        start(card, PAYMENT, 12.00, null);
        await("card");
        go.countDown(); // from here the main looper stands still until run/await
        // Sleeps in 10 ms steps, up to 500 of them, without touching the looper; it can return
        // without a request event if none comes in time.
        for (int i = 0; i < 500 && !events.contains("request"); i++) Thread.sleep(10);
    }

    @Test
    public void chipPaymentWithApplicationChoiceAndItsRefund() throws Exception {
        start("chip2", PAYMENT, 150.00, null);
        await("applications");
        // The chip2 card offers exactly these two applications, in this order.
        assertEquals(Arrays.asList("MIR", "MAESTRO"), applications);
        assertEquals(87, api.getChargeLevel());
        assertTrue(api.getProgress() > 0 && api.getProgress() < 1);
        // Index 1 is zero-based, which picks MAESTRO, as the label check below confirms.
        api.setApplicationSelected(1);
        await("success");
        assertEquals("MAESTRO", result.getTransactionInfo().getCardLabel());
        String number = result.getTransactionInfo().getMelneniaTransactionNumber();
        finish();

        start("chip2", REFUND, 150.00, number);
        await("success");
        assertNotEquals(number, result.getTransactionInfo().getMelneniaTransactionNumber());
        // start cleared the log, so this is the refund alone; it has no applications event, unlike
        // the payment.
        assertEquals(Arrays.asList("connected", "card", "request", "success"), events);
    }

    @Test
    public void stripePaymentAndItsRefund() throws Exception {
        start("stripe", PAYMENT, 25.50, null);
        await("success");
        String number = result.getTransactionInfo().getMelneniaTransactionNumber();
        finish();

        start("stripe", REFUND, 10.00, number);
        await("success");
        assertNotEquals(number, result.getTransactionInfo().getMelneniaTransactionNumber());
    }

    @Test
    public void stopTransactionDropsTheRunningPayment() throws Exception {
        startHeldBeforeInit("chip");
        // Stops while the init request is still queued; run then lets the queue drain, and the log
        // must gain nothing beyond the request.
        api.stopTransaction();
        run(1000);
        assertEquals(Arrays.asList("connected", "card", "request"), events);
        assertEquals(0, api.getChargeLevel());
    }

    @Test
    public void unpluggedReaderEndsThePayment() throws Exception {
        startHeldBeforeInit("chip");
        // Unplugs while the init request is still held, so the reader goes away mid-transaction.
        plug(0);
        await("disconnected");
        assertTrue(events.toString(), events.contains("error: Ридер отключился во время транзакции."));
    }

    @Test
    public void readerPulledOutWhileWaitingForACardStopsAnswering() throws Exception {
        start("none", PAYMENT, 12.00, null);
        // Waits up to 5 seconds for the charge level to become nonzero before pulling the reader.
        for (int i = 0; i < 500 && api.getChargeLevel() == 0; i++) Thread.sleep(10);
        plug(0);
        Thread.sleep(2500); // the reader's thread meets the unplugged reader before the main looper hands on the unplug
        await("error");
        assertTrue(events.toString(), events.contains("error: Ошибка терминала.\nReader is not plugged in"));
    }

    @Test
    public void readerErrorWithoutMessageIsReported() throws Exception {
        start("ioerror", PAYMENT, 12.00, null);
        await("error: Ошибка терминала.");
    }

    @Test
    public void declinedChipPaymentReportsTheGatewayMessage() throws Exception {
        start("chip", PAYMENT, 10.13, null);
        await("error");
        assertTrue(events.toString(), events.contains("error: Операция отклонена банком-эмитентом (код 05)"));
    }

    @Test
    public void chipThatDoesNotAnswerAsksForTheStripe() throws Exception {
        start("chipfail", PAYMENT, 30.00, null);
        await("fallback");
    }

    @Test
    public void fallbackAnsweredAfterStopIsIgnored() throws Exception {
        startHeldBeforeInit("chipfail");
        for (int i = 0; i < 2; i++) { // the init request, then its answer to the reader, which sends the process request
            // idle runs only what is already due, without moving the looper clock; the sleep gives
            // the reader time to answer.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(500);
        }
        // Stops after the process request went out but before its fallback answer is handled.
        api.stopTransaction();
        run(1000);
        assertEquals(Arrays.asList("connected", "card", "request"), events);
    }

    @Test
    public void paymentNeedsASignature() {
        PaymentParams params = new PaymentParams("demo@melnenia.test", "demo", null, null, "Кофе", 5.0, 0.0, null,
                PAYMENT, TerminalType.DATECS_DRD50, null);
        try {
            api.startTransaction(activity, params, callback);
            fail();
        } catch (MelneNiaException e) {
            assertEquals("Неверный формат подписи", e.getMessage());
        }
    }
}
