/*
 * Checks Liblog's level filter and stack-trace formatting by reading back what Robolectric's
 * ShadowLog recorded for tag "T". The level is set through a static call, so it is shared state
 * and each test puts it back to ERROR afterwards.
 */
package com.garnevo.skewer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiblogTest {

    @After
    public void resetLevel() {
        // Runs after every test so that a lowered level does not let later tests log more than
        // they expect.
        Liblog.setLevel(Log.ERROR);
    }

    @Test
    public void dropsBelowLevelAndAppendsStackTrace() {
        Liblog.setLevel(Log.WARN);
        Liblog.v("T", "verbose");
        // This debug call carries a throwable and is still dropped at WARN, so a throwable does
        // not get past the level.
        Liblog.d("T", "debug", new IllegalStateException("d"));
        Liblog.i("T", "info");
        Liblog.w("T", "warn");
        Liblog.e("T", "error", new IllegalStateException("broken"));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        // At WARN only the warn and error calls are kept: 5 calls give 2 entries.
        assertEquals(2, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("warn", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        // The throwable is added after a newline as "class: message" and then its tab-indented
        // frames, and the first frame is this test class.
        assertTrue(logs.get(1).msg, logs.get(1).msg.startsWith(
                "error\njava.lang.IllegalStateException: broken\n\tat com.garnevo.skewer.util.LiblogTest."));

        // Lowering the level applies at once: one more verbose call makes 3 entries.
        Liblog.setLevel(Log.VERBOSE);
        Liblog.v("T", "verbose");
        assertEquals(3, ShadowLog.getLogsForTag("T").size());
    }
}
