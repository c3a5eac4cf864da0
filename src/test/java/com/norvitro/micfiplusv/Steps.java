/*
 * Static helpers for the tests. press sends a down-then-up touch pair to a view, and waitFor polls
 * a condition while draining the main looper, so work posted by the app's background threads lands
 * before each check.
 */
package com.norvitro.micfiplusv;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests do as a user or as time does: touch a control, wait for the app's threads. */
final class Steps {
    private Steps() {
    }

    /** A touch on a control: ACTION_DOWN then ACTION_UP, as the screen sends them. */
    static void press(View view) {
        long now = SystemClock.uptimeMillis();
        // Both events share one timestamp and the point (1,1) inside the view, with no meta keys.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs every task queued on the main looper, so views updated through posts from other
            // threads show the change before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Sleeping hands time to the app's and the server's threads between polls.
            Thread.sleep(20);
        }
        // One last check after the deadline. If it still fails, the message names what the test
        // was waiting for.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
