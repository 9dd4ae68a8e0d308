/*
 * Drives the demo app's payment and refund screens end to end with TestData.TERMINAL_TYPE set to
 * GARDAZO_QPOS. The card presented is chosen through the qpos.card system property. Each test
 * opens the payment through pay(), walks the screens by pressing labels and waiting for text, and
 * refunds through refund(). tearDown puts the static TestData and the property back so that later
 * tests see the defaults.
 */
package com.melnenia.lib.reader;

import com.melnenia.lib.beans.TerminalType;
import com.melnenia.pinpaddemo.TestData;
import com.melnenia.pinpaddemo.activities.MainActivity_;
import com.melnenia.pinpaddemo.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The demo's payment and refund screens on the QPOS pin pad (stand-in) and the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QPOSPaymentTest {

    @After
    public void tearDown() {
        // TestData fields are static, so without this reset the next test would start with this
        // terminal type and a changed amount.
        TestData.TERMINAL_TYPE = TerminalType.INGENICO_RP750X;
        TestData.amount = 10.00;
        System.clearProperty("qpos.card");
    }

    /** Opens the payment screen with the QPOS terminal and the card; the searcher finds "mpos-0001", the user picks it. */
    private Host pay(String card) throws Exception {
        TestData.TERMINAL_TYPE = TerminalType.GARDAZO_QPOS;
        System.setProperty("qpos.card", card);
        // Two devices are nearby, but the screen check below shows only the mpos one listed, so
        // the search filters by terminal type before index 0 is picked.
        Host h = new Host().gateway().nearby("RP750x-0002", "00:11:22:33:44:77").nearby("mpos-0001", "00:11:22:33:44:66")
                .launch(MainActivity_.class);
        h.press("Оплата");
        assertTrue(h.screen(), h.screen().contains("0: mpos-0001") && !h.screen().contains("1:"));
        h.pick(0);
        return h;
    }

    private static void check(Host h, String text) {
        // Waits up to 20 seconds; on failure the message is the current screen text.
        assertTrue(h.screen(), h.waitFor(text, 20000));
    }

    /** Refunds the payment just made, from the summary screen; the terminal stays chosen. */
    private static void refund(Host h, boolean sign) {
        h.press("На главную");
        h.press("Возврат последней оплаты");
        // sign is false for the contactless case, where no signature screen appears.
        if (sign) {
            check(h, "Сумма к возврату");
            h.sign();
            h.press("Продолжить");
        }
        check(h, "Возврат проведён");
    }

    @Test
    public void chipPaymentWithApplicationSelectionAndRefund() throws Exception {
        Host h = pay("chip2");
        // The chip2 card offers a choice of applications; picking index 1 leads to the card label
        // checked below.
        check(h, "Выберите приложение");
        h.pick(1);
        check(h, "Сумма к оплате");
        h.sign();
        h.press("Продолжить");
        check(h, "Оплата проведена");
        assertTrue(h.screen(), h.screen().contains("Карта: VISA ELECTRON"));
        // The card is switched to plain chip before the refund.
        System.setProperty("qpos.card", "chip");
        refund(h, true);
    }

    @Test
    public void stripePaymentAndRefund() throws Exception {
        Host h = pay("stripe");
        check(h, "Сумма к оплате");
        h.sign();
        h.press("Продолжить");
        check(h, "Оплата проведена");
        refund(h, true);
    }

    @Test
    public void contactlessPaymentAndRefund() throws Exception {
        Host h = pay("nfc");
        // Contactless goes straight to the result, with no signature step.
        check(h, "Оплата проведена");
        refund(h, false);
    }

    @Test
    public void declinedAndCancelledEndInErrorAndStopDuringCardWaitEndsStopped() throws Exception {
        // The test expects this amount to be declined, as the check for "отклонена" below shows.
        TestData.amount = 10.13;
        Host h = pay("chip");
        check(h, "Сумма к оплате");
        h.sign();
        h.press("Продолжить");
        check(h, "отклонена");
        h.press("ok");
        check(h, "== MainActivity");

        TestData.amount = 10.00;
        System.setProperty("qpos.card", "chip2");
        h.press("Оплата");
        check(h, "Выберите приложение");
        // Going back from application selection cancels the transaction.
        h.back();
        check(h, "Транзакция отменена.");
        h.press("ok");

        // With card none the screen waits for a card; pressing back there must return to the main
        // screen with no dialog left open.
        System.setProperty("qpos.card", "none");
        h.press("Оплата");
        check(h, "вставьте карту");
        h.press("Назад");
        check(h, "== MainActivity");
        assertTrue(h.screen(), !h.screen().contains("dialog"));
    }
}
