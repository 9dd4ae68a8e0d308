package com.melnenia.pinpaddemo;

import com.melnenia.pinpaddemo.activities.MainActivity_;
import com.melnenia.pinpaddemo.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RP750xPaymentTest {

    @Test
    public void explore() throws Exception {
        Host h = new Host().gateway().bond("RP750x-0001", "00:11:22:33:44:55").launch(MainActivity_.class);
        h.press("Оплата");
        long t0 = System.currentTimeMillis();
        h.pick(0);
        System.out.println((System.currentTimeMillis() - t0) + " " + h.screen());
        System.out.println(h.waitFor("Сумма", 20000) + " " + (System.currentTimeMillis() - t0));
        h.press("Продолжить");
        System.out.println(h.screen());
        h.back();
        h.sign();
        h.press("Продолжить");
        System.out.println(h.screen());
        h.back();
        System.out.println(h.screen());
        h.press("Возврат");
        System.out.println(h.screen());
        h.pick(0);
        System.out.println(h.screen());
        h.sign();
        h.press("Продолжить");
        System.out.println(h.screen());
    }
}
