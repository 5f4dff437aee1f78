/*
 * Checks TimerHelper's repeating timers by counting ticks. The main-thread tests advance the
 * looper clock with LaunchedApp.idle and check counts at set times. The background test waits on a
 * latch for ticks that come from another thread.
 */
package com.a1782963531828;

import static com.a1782963531828.LaunchedApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.a1782963531828.util.TimerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TimerHelperTest {

    @Test
    public void mainThreadTimerRepeatsThroughAThrowingTickUntilStopped() {
        // A one-slot array lets the lambda change the count, since captured locals must be
        // effectively final.
        int[] ticks = {0};
        TimerHelper timer = TimerHelper.mainThread(100, () -> {
            ticks[0]++;
            if (ticks[0] == 2) {
                throw new IllegalStateException("tick failed");
            }
        });
        timer.start();
        // A second start must not add a second schedule, or the count at 200 ms would go past 3.
        timer.start();
        idle(0);
        assertEquals(1, ticks[0]);
        // Ticks at 100 and 200 ms bring the count to 3; tick 2 throws, yet tick 3 still runs.
        idle(200);
        assertEquals(3, ticks[0]);

        timer.stop();
        idle(500);
        assertEquals(3, ticks[0]);
        assertFalse(timer.isRunning());
    }

    @Test
    public void delayedStartWaitsForItsFirstTick() {
        int[] ticks = {0};
        TimerHelper timer = TimerHelper.mainThread(100, () -> ticks[0]++);
        timer.startDelayed(300);
        assertTrue(timer.isRunning());
        idle(299);
        assertEquals(0, ticks[0]);
        // 299 + 101 = 400 ms, so the first tick at 300 and one repeat at 400 give 2.
        idle(101);
        assertEquals(2, ticks[0]);
        timer.stop();
    }

    @Test
    public void backgroundTimerTicksOffTheMainThread() throws InterruptedException {
        CountDownLatch ticks = new CountDownLatch(3);
        Thread main = Thread.currentThread();
        TimerHelper timer = TimerHelper.background(10, () -> {
            // Only ticks from a thread other than the test thread count down, so await succeeds
            // only if three arrive off it within 5 seconds.
            if (Thread.currentThread() != main) {
                ticks.countDown();
            }
        });
        timer.start();
        assertTrue(ticks.await(5, TimeUnit.SECONDS));
        timer.stop();
        assertFalse(timer.isRunning());
    }
}
