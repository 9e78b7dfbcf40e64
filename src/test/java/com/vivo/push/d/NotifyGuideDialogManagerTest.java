/*
 * Drives the NotifyGuideDialogManager singleton with Robolectric activities and queues each state
 * code its listener reports; next reads the queue with a 5-second wait. Each test checks codes in
 * the order they arrive, and a missing report comes back as null from next and fails the assert.
 * The switches property one test sets is cleared after every test, so later tests see the default.
 */
package com.vivo.push.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Looper;

import com.vivo.push.IPushActionListener;
import com.vivo.push.m;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The state codes that tryShowGuideDialog reports. */
@RunWith(RobolectricTestRunner.class)
public class NotifyGuideDialogManagerTest {
    private final BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
    /**
     * A method reference to add, so every reported code is queued in arrival order.
     */
    private final IPushActionListener listener = states::add;
    /**
     * The manager is shared by all tests, so the time since its last call carries over from one
     * test to the next.
     */
    private final NotifyGuideDialogManager manager = NotifyGuideDialogManager.getInstance();

    @After
    public void switchesBackOn() {
        System.clearProperty("stubs.push.switches");
    }

    private Activity visibleActivity(boolean notificationsEnabled) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(notificationsEnabled);
        return activity;
    }

    private Integer next() throws InterruptedException {
        return states.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void theGuideMayShowForAVisibleActivityWithNotificationsOff() throws InterruptedException {
        manager.tryShowGuideDialog(visibleActivity(false), listener);
        assertEquals(Integer.valueOf(1001), next());
    }

    @Test
    public void eachFailedCheckHasItsCode() throws InterruptedException {
        manager.tryShowGuideDialog(null, listener);
        assertEquals(Integer.valueOf(8105), next());

        Activity finishing = visibleActivity(false);
        finishing.finish();
        manager.tryShowGuideDialog(finishing, listener);
        assertEquals(Integer.valueOf(8105), next());

        manager.tryShowGuideDialog(visibleActivity(true), listener);
        assertEquals(Integer.valueOf(8107), next());

        System.setProperty("stubs.push.switches", "0");
        manager.tryShowGuideDialog(visibleActivity(false), listener);
        assertEquals(Integer.valueOf(8106), next());

        manager.tryShowGuideDialog(visibleActivity(false), null);
        // With no listener nothing is reported, delayed or not; the short poll checks that the
        // queue stays empty.
        manager.tryShowGuideDialog(visibleActivity(false), null, 0);
        assertNull(states.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aDelayedGuideReportsLaterAndACallTooSoonIsRefused() throws InterruptedException {
        // Moving the main looper's clock on by the minimum interval keeps an earlier test's call
        // from making this one too soon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(m.MIN_INTERVAL_MS));
        Activity activity = visibleActivity(false);
        long start = System.nanoTime();
        manager.tryShowGuideDialog(activity, listener, 300);
        // The second call comes within the interval of the first and is refused at once with 1002,
        // before the first call, delayed by 300 ms, reports 1001.
        manager.tryShowGuideDialog(activity, listener, 300);
        assertEquals(Integer.valueOf(1002), next());
        assertEquals(Integer.valueOf(1001), next());
        assertEquals(true, System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(300));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(m.MIN_INTERVAL_MS));
        manager.tryShowGuideDialog(activity, listener, 0);
        assertEquals(Integer.valueOf(1001), next());
    }
}
