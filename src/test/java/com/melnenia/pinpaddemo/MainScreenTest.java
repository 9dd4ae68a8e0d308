/*
 * Launches MainActivity_ through Host under Robolectric and checks that the dumped screen text
 * begins with the activity's header line and shows [Оплата] in brackets.
 */
package com.melnenia.pinpaddemo;

import com.melnenia.pinpaddemo.activities.MainActivity_;
import com.melnenia.pinpaddemo.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void mainScreenOpens() {
        String screen = new Host().launch(MainActivity_.class).screen();
        assertTrue(screen, screen.startsWith("== MainActivity_"));
        assertTrue(screen, screen.contains("[Оплата]"));
    }
}
