/*
 * Simulates a user driving the app inside Robolectric. Host keeps its own stack of activity
 * controllers: start pushes one for each explicit in-app intent and pauses the one below, and
 * follow pops finished ones and resumes the one underneath. settle is the pump behind launch and
 * every action: it idles the main looper, replays Bluetooth discovery, follows activity changes
 * and stops once the screen text stops changing. press, pick, scroll, sign and back act on the
 * showing dialog if there is one, otherwise on the top activity.
 */
package com.melnenia.pinpaddemo.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import gateway.GatewayServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app inside Robolectric as a person would: starts the launcher activity, follows the
 * activities the app starts and finishes, shows the visible texts and presses, picks, signs and
 * goes back. Used by the start command (AppHost) and by the tests.
 */
public class Host {

    /**
     * Static, so one server is started per JVM and shared by every Host; the system property set
     * alongside it likewise lasts for the whole JVM.
     */
    private static GatewayServer gateway;

    /**
     * The top activity is the last element; activity() and follow rely on that order.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Devices announced by discover as found; they are not added to the bonded set.
     */
    private final List<BluetoothDevice> nearby = new ArrayList<>();
    /**
     * Whether the previous discover saw a receiver. Broadcasts go out only on a change from not
     * listening to listening, so each new receiver hears the devices once instead of on every
     * settle step.
     */
    private boolean announced;

    /** Starts the payment gateway stand-in on this machine, once, and points the library at it. */
    public Host gateway() throws IOException {
        if (gateway == null) {
            gateway = GatewayServer.start(0);
            // The URL uses the port the server reports, not the argument passed to start.
            System.setProperty("melnenia.gateway", "http://127.0.0.1:" + gateway.port());
        }
        return this;
    }

    /** Switches Bluetooth on and pairs a device with the given name and address. */
    public Host bond(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // Copies the current bonded set, so repeated bond calls add devices instead of replacing
        // earlier ones.
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return this;
    }

    /** Switches Bluetooth on and puts a device in range: a Bluetooth discovery finds it. */
    public Host nearby(String name, String address) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        nearby.add(device);
        return this;
    }

    /** Plays the discovery: whoever starts listening for found devices hears of those in range. */
    private void discover() {
        Application app = RuntimeEnvironment.getApplication();
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        // Counts as listening only when devices are in range and some receiver is registered for
        // ACTION_FOUND.
        boolean listening = !nearby.isEmpty() && shadowOf(app).hasReceiverForIntent(found);
        if (listening && !announced) {
            for (BluetoothDevice d : nearby) {
                app.sendBroadcast(new Intent(found).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
            }
        }
        // Drops back to false once the receiver unregisters, so a later discovery hears the
        // devices again.
        announced = listening;
    }

    public Host launch(Class<? extends Activity> launcher) {
        start(new Intent(RuntimeEnvironment.getApplication(), launcher));
        settle();
        return this;
    }

    public Activity activity() {
        // Returns null on an empty stack; screen then prints "(no activity)" and back does
        // nothing.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void start(Intent intent) {
        // With FLAG_ACTIVITY_CLEAR_TASK, every controller is destroyed top-down before the new one
        // starts. Otherwise the top one is only paused and stopped, so finishing the new activity
        // returns to it.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
            }
        } else if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup drives the new activity through create, start and resume, so it is on screen
            // immediately.
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity " + intent.getComponent(), e);
        }
    }

    /** Starts the activities the app asked for and closes the finished ones. */
    private void follow() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // Only intents aimed at a component in the app's own package are started here;
            // anything else, such as an implicit action intent, is only printed by its action.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                start(next);
            } else {
                System.out.println("(the app opened " + next.getAction() + ")");
            }
        }
        // Walks top-down, so removing index i never shifts an index still to be visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                stack.remove(i);
                c.pause().stop().destroy();
                // i == stack.size() after removal means the finished activity was on top. With
                // stack [A, B] and B finishing, B is removed at i=1, the size becomes 1, and A is
                // restarted and resumed. If A finishes under B instead, i=0 and nothing is
                // resumed.
                if (i == stack.size() && i > 0) {
                    stack.get(i - 1).restart().resume();
                }
            }
        }
    }

    /** Lets the app run: the main looper, background work and started activities, until the screen stays the same. */
    public void settle() {
        // Hard cap of 30 seconds of real time, in case the screen never stops changing.
        long end = System.currentTimeMillis() + 30000;
        String last = null;
        int quiet = 0;
        // quiet counts consecutive unchanged steps; ten in a row end the loop.
        while (System.currentTimeMillis() < end && quiet < 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            discover();
            follow();
            String now = screen();
            // AsyncTask work runs on real threads and may not change the screen while it runs, so
            // an active pool keeps the count at zero.
            boolean busy = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
            // Example: the same screen three times in a row with an idle pool gives quiet 1 and
            // then 2. Any change or active task resets it to 0.
            quiet = now.equals(last) && !busy ? quiet + 1 : 0;
            last = now;
            try {
                // A real-time pause, since idleFor only advances the looper's clock and gives
                // background threads no time to post results.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns early instead of swallowing it.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Lets the app run until the screen shows the text. */
    public boolean waitFor(String text, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each pass runs a full settle, so the text is checked only between settles, and the
            // call can exceed millis by up to one settle.
            settle();
            if (screen().contains(text)) {
                return true;
            }
        }
        return false;
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog is ignored, so screen and root fall back to the activity.
        return d != null && d.isShowing() ? d : null;
    }

    private View root() {
        Dialog d = dialog();
        if (d != null) {
            // A showing dialog takes precedence, so press, pick, scroll and sign act on it, not on
            // the activity underneath.
            return d.getWindow().getDecorView();
        }
        Activity a = activity();
        return a == null ? null : a.getWindow().getDecorView();
    }

    /** The visible texts of the activity and of a showing dialog; buttons in [ ], list rows numbered. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = activity();
        sb.append("== ").append(a == null ? "(no activity)" : a.getClass().getSimpleName()).append('\n');
        if (a != null) {
            texts(a.getWindow().getDecorView(), sb, "");
        }
        Dialog d = dialog();
        if (d != null) {
            sb.append("-- dialog\n");
            texts(d.getWindow().getDecorView(), sb, "  ");
        }
        return sb.toString();
    }

    private static boolean visible(View v) {
        // Climbs through the View parents; any hidden ancestor makes the view invisible.
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    private void texts(View v, StringBuilder sb, String indent) {
        if (!visible(v)) {
            return;
        }
        if (v instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) v).getAdapter();
            // Rows come from fresh adapter views, not from the list's children, so rows scrolled
            // out of view are listed too. Each row is flattened to one line, prefixed with the
            // index that pick takes.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(adapter.getView(i, null, (ViewGroup) v), row, "");
                sb.append(indent).append(i).append(": ").append(row.toString().trim().replace('\n', ' ')).append('\n');
            }
        } else if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            // Buttons print in brackets even when their text is empty; a CompoundButton prints as
            // plain text and is skipped when empty.
            if (v instanceof Button && !(v instanceof CompoundButton)) {
                sb.append(indent).append('[').append(t).append("]\n");
            } else if (!t.isEmpty()) {
                sb.append(indent).append(t).append('\n');
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), sb, indent);
            }
        }
    }

    private <T extends View> T find(View v, Class<T> type, String text) {
        if (v == null || !visible(v)) {
            return null;
        }
        // A null text matches the first view of the type. Otherwise the trimmed text must equal
        // the given text, ignoring case. With a text, type must be a TextView subtype for the cast
        // to hold. The search is depth-first in child order.
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().trim().equalsIgnoreCase(text))) {
            return type.cast(v);
        }
        // Does not descend into an AdapterView, so a button inside a list row cannot be pressed;
        // rows are reached through pick.
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View findByClassName(View v, String suffix) {
        if (v == null || !visible(v)) {
            return null;
        }
        // Matches by class-name suffix, so "$MyView" finds a nested class named MyView. Unlike
        // find, this also searches inside AdapterViews.
        if (v.getClass().getName().endsWith(suffix)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findByClassName(g.getChildAt(i), suffix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void press(String text) {
        Button b = find(root(), Button.class, text);
        if (b == null) {
            throw new IllegalArgumentException("no visible button " + text);
        }
        b.performClick();
        settle();
    }

    @SuppressWarnings("unchecked")
    public void pick(int n) {
        // Takes the first visible AdapterView found depth-first, so when several lists are shown
        // only the first can be picked.
        AdapterView<Adapter> list = find(root(), AdapterView.class, null);
        if (list == null || n < 0 || n >= list.getAdapter().getCount()) {
            throw new IllegalArgumentException("no visible row " + n);
        }
        // Passes a freshly built row view, its position and its adapter id, so the item-click
        // listener sees what a tap would give it.
        list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getAdapter().getItemId(n));
        settle();
    }

    /** Scrolls the visible scrolling view (e.g. the operations list) down by its height. */
    public void scroll() {
        View v = findScrollable(root());
        if (v == null) {
            throw new IllegalArgumentException("nothing to scroll");
        }
        // At least 1 pixel, so a view whose height is still 0 moves anyway.
        v.scrollBy(0, Math.max(v.getHeight(), 1));
        settle();
    }

    private View findScrollable(View v) {
        if (v == null || !visible(v)) {
            return null;
        }
        // True only if the view can still scroll down, so a list already at its bottom is skipped
        // and, with nothing else found, scroll reports nothing to scroll.
        if (v.canScrollVertically(1)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findScrollable(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws a stroke across the visible signature pad. */
    public void sign() {
        View pad = findByClassName(root(), "$MyView");
        if (pad == null) {
            throw new IllegalArgumentException("no visible signature pad");
        }
        // Falls back to 200 by 100 when the pad is unmeasured. The stroke starts at (0.2w, 0.5h),
        // moves ten times in 0.06w steps while zig-zagging between 0.3h and 0.7h, and lifts at
        // (0.8w, 0.5h). At 200 by 100 that is down at (40,50), the first move at (52,30), the last
        // at (160,70) and up at (160,50).
        float w = Math.max(pad.getWidth(), 200), h = Math.max(pad.getHeight(), 100);
        // Every event shares down time t; event times run 10 ms apart up to t+120.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.2f, h * 0.5f, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.2f + 0.06f * i), h * (0.5f + (i % 2 == 0 ? 0.2f : -0.2f)), 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, w * 0.8f, h * 0.5f, 0));
        settle();
    }

    public void back() {
        Dialog d = dialog();
        if (d != null) {
            // Back goes to the dialog first. If the activity finishes instead, the following
            // settle pops it through follow.
            d.onBackPressed();
        } else if (activity() != null) {
            activity().onBackPressed();
        }
        settle();
    }
}
