/*
 * Runs the app as a console program by handing AppHost to JUnitCore, so that the Robolectric
 * runner sets up the Android environment before run starts. The run test prepares a Host with the
 * gateway, one bonded and one nearby Bluetooth device, and launches the main activity. It then
 * maps each line of standard input to one Host call and prints the screen after it. The loop ends
 * at end of input or on quit.
 */
package com.melnenia.pinpaddemo.host;

import com.melnenia.pinpaddemo.activities.MainActivity_;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start command: runs the app in its host, Robolectric, and reads commands from standard input:
 * press TEXT, pick N, sign, scroll, back, quit. After each it prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        // JUnitCore records an exception thrown from run as a failure rather than propagating it,
        // so the exit status is 0 only when the test passed and 1 otherwise.
        System.exit(new JUnitCore().run(AppHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Gateway and Bluetooth state are set up before launch, so they are already in place when
        // the first activity is created.
        Host host = new Host().gateway().bond("RP750x-0001", "00:11:22:33:44:55").nearby("mpos-0001", "00:11:22:33:44:66").launch(MainActivity_.class);
        System.out.print(host.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // The argument is everything after the first space, trimmed: "press  Pay now" gives
            // "Pay now". A bare "press" has no space after trimming, fails startsWith("press "),
            // and gets the usage text.
            String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
            try {
                if (line.startsWith("press ")) {
                    host.press(arg);
                } else if (line.startsWith("pick ")) {
                    // A non-numeric row makes parseInt throw NumberFormatException, a subclass of
                    // IllegalArgumentException, so it is reported below instead of ending the run.
                    host.pick(Integer.parseInt(arg));
                } else if (line.equals("sign")) {
                    host.sign();
                } else if (line.equals("scroll")) {
                    host.scroll();
                } else if (line.equals("back")) {
                    host.back();
                } else if (line.equals("quit")) {
                    return;
                } else if (!line.isEmpty()) {
                    System.out.println("commands: press TEXT, pick N, sign, scroll, back, quit");
                    // Skips the screen print after the usage text; a blank line falls through
                    // every branch and just reprints the screen.
                    continue;
                }
            } catch (IllegalArgumentException e) {
                // Host throws IllegalArgumentException for a missing button, row, pad or scroll
                // target; the message is printed and the screen is still shown.
                System.out.println(e.getMessage());
            }
            System.out.print(host.screen());
        }
    }
}
