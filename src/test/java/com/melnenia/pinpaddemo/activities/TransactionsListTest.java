/*
 * Checks the transactions list screen against the gateway found at the melnenia.gateway property.
 * One test books 31 payments and a refund over plain HTTP, opens the list from the main screen,
 * checks the first page's order, text and colour, then scrolls to the end and waits for the second
 * page; the other checks the message for a wrong password. setUp clears the library's static
 * TransactionsListModel instance by reflection so no list state carries from one test to the next.
 */
package com.melnenia.pinpaddemo.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnenia.lib.models.TransactionsListModel;
import com.melnenia.pinpaddemo.R;
import com.melnenia.pinpaddemo.TestData;
import com.melnenia.pinpaddemo.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TransactionsListTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh Host with gateway() before it launches anything.
        host = new Host().gateway();
        // As in a new process: the library keeps its list model for the life of the process.
        Field instance = TransactionsListModel.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // Restores the password that wrongPasswordShowsAuthFailure changes.
        TestData.PASSWORD = "demo";
    }

    /** Calls the gateway stand-in as another till of the account would; returns the reply's value under key. */
    private static String call(String method, String key) throws Exception {
        // The method string already carries its own query, so the URL is just the base, /v1/ and
        // method; try-with-resources closes the stream.
        try (InputStream in = new URL(System.getProperty("melnenia.gateway") + "/v1/" + method).openStream()) {
            // A regex pulls the first "key":"value" pair out of the reply text; the value is taken
            // up to its first quote, and a missing key gives null.
            Matcher m = Pattern.compile("\"" + key + "\":\"([^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return m.find() ? m.group(1) : null;
        }
    }

    @Test
    public void listShowsOperationsAndLoadsMoreAtTheEnd() throws Exception {
        // Logs in first; every later call appends this session_key parameter.
        String session = "?session_key=" + call("auth/login?login=demo@melnenia.test&password=demo", "session_key");
        // 31 payments and a refund: two pages of 30, newest first.
        String number = null;
        // After the loop, number holds payment 31's number, the payment that gets refunded.
        for (int i = 1; i <= 31; i++) {
            number = call("payment/process_ingenico_msr" + session + "&amount=" + i + "&description=Order+" + i, "number");
        }
        String refund = call("payment/refund_ingenico_msr" + session + "&number=" + number, "number");

        host.launch(MainActivity_.class).press("Список операций");
        // The refund is the newest operation, so its row is the first to wait for.
        assertTrue(host.waitFor("№ " + refund, 20000));
        String screen = host.screen();
        // The regex fixes the first page's order: date header, then the refund's time, label,
        // -31,00 and number, then payment 31 with its time, description, 31,00, number and the
        // Отменена mark, then anything.
        assertTrue(screen, screen.matches("(?s)== TransactionsListActivity_\n\\d\\d\\.\\d\\d\\.\\d{4}\n\\d\\d:\\d\\d\n"
                + "Возврат по операции № " + number + "\n-31,00\n№ " + refund + "\n"
                + "\\d\\d:\\d\\d\nOrder 31\n31,00\n№ " + number + "\nОтменена\n.*"));
        // The refund amount is found by its exact text so its colour can be compared with
        // R.color.blue.
        TextView refundAmount = find(host.activity().getWindow().getDecorView(), "-31,00");
        assertEquals(host.activity().getResources().getColor(R.color.blue), refundAmount.getCurrentTextColor());
        // Newest first with pages of 30: the refund and payments 31 to 3 fill the first page, so
        // payments 2 and 1 are absent; the trailing newline keeps Order 10 to 19 from matching.
        assertFalse(screen, screen.contains("Order 1\n"));

        View list = host.activity().findViewById(R.id.rvTransactions);
        // Scrolling far past the end must show the loading row at once, before the second page
        // arrives.
        list.scrollBy(0, 1000000);
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.tvLoading).getVisibility());
        assertTrue(host.waitFor("Order 1\n", 20000));
        screen = host.screen();
        assertFalse(screen, screen.contains("Загрузка"));
        // The second page is of the same date: no second header.
        String date = screen.split("\n")[1];
        assertEquals(screen, screen.indexOf(date), screen.lastIndexOf(date));
    }

    @Test
    public void wrongPasswordShowsAuthFailure() {
        // With the wrong password the list's login fails and the screen must show the auth error
        // text.
        TestData.PASSWORD = "wrong";
        host.launch(MainActivity_.class).press("Список операций");
        assertTrue(host.screen(), host.waitFor("Ошибка авторизации: Неверный логин или пароль", 20000));
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals text exactly; returns
     * the first in child order, or null.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
