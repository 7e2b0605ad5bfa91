/*
 * Checks the context's lifecycle and plumbing: which function names it offers, what cb_init does
 * to the engine and the window, how dispose shuts the engine down, even during a play, and how bad
 * arguments are handled. Engine calls are read from the log tag "dalbedor", errors from
 * "com.dalbedor", and status events through nextEvent.
 */
package com.dalbedor.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoadTest extends ExtensionSetup {
    @Test
    public void contextOffersTheSixteenFunctions() {
        // The set must match exactly, so adding, removing or renaming a function fails this test.
        assertEquals(new HashSet<>(Arrays.asList("cb_init", "cb_load_smf", "cb_seek", "cb_pause", "cb_stop",
                "cb_export_wav", "cb_mail_file", "cb_open_url", "cb_phone_is_idle", "cb_set_screen_on",
                "cb_write_content", "cb_finish", "cb_trace", "cb_copy_db", "cb_section_loop", "cb_section_sync")),
                this.context.getFunctions().keySet());
        // assertSame shows that both names map to one function object.
        assertSame(this.context.getFunctions().get("cb_trace"), this.context.getFunctions().get("cb_copy_db"));
    }

    @Test
    public void initSetsUpTheScreenAndTheEngine() {
        assertNull(call("cb_init", this.dataDir.getPath()));
        // Robolectric's minimum buffer size is under 8192 bytes, so the floor of 2 buffers holds.
        assertEquals(Arrays.asList("nativeInit " + this.dataDir.getPath() + " 2"), logOf("dalbedor"));
        assertEquals(Color.parseColor("#26404d"), this.activity.getWindow().getStatusBarColor());
        // 1 is SCREEN_ORIENTATION_PORTRAIT, the orientation on the default test screen.
        assertEquals(1, this.activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    public void initTurnsALargeScreenToLandscape() {
        call("cb_init", this.dataDir.getPath());
        assertEquals(0, this.activity.getRequestedOrientation());
    }

    @Test
    public void traceAndCopyDbDoNothing() throws InterruptedException {
        assertNull(call("cb_trace", "text"));
        assertNull(call("cb_copy_db", "text"));
        assertTrue(logOf("com.dalbedor").isEmpty());
        assertTrue(logOf("dalbedor").isEmpty());
        // A timeout of 0 polls without waiting, so null means neither call dispatched a status
        // event.
        assertNull(nextEvent(0));
    }

    @Test
    public void disposeDestroysTheEngine() {
        call("cb_init", this.dataDir.getPath());
        this.context.dispose();
        // Index 0 is the nativeInit from cb_init, so nativeDestroy must be the very next engine
        // call.
        assertEquals("nativeDestroy", logOf("dalbedor").get(1));
    }

    @Test
    public void disposeWhilePlayingEndsThePlayBeforeTheEngine() throws InterruptedException {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on other threads, such as the render thread, go into crashes instead of being
        // lost; the old handler is restored in finally so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            call("cb_init", this.dataDir.getPath());
            call("cb_load_smf", 0, 0, false);
            // The first chord event shows that rendering started before dispose is called.
            assertEquals("0 0:0", nextEvent(2000));
            this.context.dispose();
            List<String> log = logOf("dalbedor");
            // The last two engine calls must be the stop, then the destroy, so the play ends
            // before the engine goes away.
            assertEquals("nativeStop", log.get(log.size() - 2));
            assertEquals("nativeDestroy", log.get(log.size() - 1));
            // The render thread's last block ends well within this wait.
            Thread.sleep(500);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void missingOrWrongArgumentsAreLoggedAndReturnNull() {
        assertNull(call("cb_seek"));
        // A missing argument and a String where an int is read must each log "seek" with its
        // throwable under the error tag, return null and never reach the engine.
        assertNull(call("cb_seek", "twelve"));
        List<ShadowLog.LogItem> errors = ShadowLog.getLogsForTag("com.dalbedor");
        assertEquals(2, errors.size());
        for (ShadowLog.LogItem error : errors) {
            assertEquals("seek", error.msg);
            assertTrue(error.throwable != null);
        }
        assertTrue(logOf("dalbedor").isEmpty());
    }
}
