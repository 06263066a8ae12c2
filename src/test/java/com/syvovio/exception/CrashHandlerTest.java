/*
 * Checks the crash handler's limit on restarts. The test writes a past crash count into its
 * "crash_stat" preferences and puts a recording default handler in place to catch what it passes
 * on.
 */
package com.syvovio.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvovio.CHApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    /**
     * Read when the test instance is built, before the test changes the default handler, so
     * restore can put it back.
     */
    private final Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(installed);
    }

    /** The 16th crash within 15 minutes is no longer restarted but handed to the previous handler. */
    @Test
    public void sixteenthCrashWithinFifteenMinutesGoesToThePreviousHandler() {
        CHApplication app = CHApplication.getInstance();
        SharedPreferences stats = app.getSharedPreferences("crash_stat", Context.MODE_PRIVATE);
        // A window that started 14 minutes ago with 15 crashes already counted makes the next
        // crash the sixteenth, still inside 15 minutes; commit writes it synchronously before the
        // handler reads it.
        stats.edit().putLong("timestamp", System.currentTimeMillis() - 14 * 60 * 1000).putInt("count", 15).commit();
        final Throwable[] handed = new Throwable[1];
        // Set before create, so this lambda is the previous handler that the crash is expected to
        // reach.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed[0] = e);

        RuntimeException crash = new RuntimeException("crash");
        CrashHandler.create(app, true).uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handed[0]);
        // The crash that was passed on still raises the stored count, from 15 to 16.
        assertEquals(16, stats.getInt("count", 0));
    }
}
