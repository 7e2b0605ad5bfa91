/*
 * Drives playback through the context and checks the status events the play sends and the engine
 * calls it logs. Events read as "code level": code 0 with level "0:n" for chord n, "2 " when the
 * song ends, and "6 " when an export is done. Every test waits on the context's ordered event
 * queue, so each event must arrive in sequence within the time limit.
 */
package com.dalbedor.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/**
 * The engine stand-in's song is four chords of half a second each.
 */
public class PlaybackTest extends ExtensionSetup {
    /**
     * The whole song's length, used as the wait for any one event, so a missing event fails the
     * test instead of hanging.
     */
    private static final long SONG_MILLIS = 2000;

    @Before
    public void init() {
        call("cb_init", this.dataDir.getPath());
    }

    @Test
    public void loadPlaysEveryChordThenFinishes() throws InterruptedException {
        // The three arguments reach the engine unchanged, as "nativeLoad 1 2 true".
        assertNull(call("cb_load_smf", 1, 2, true));
        for (int chord = 0; chord < 4; chord++) {
            assertEquals("0 0:" + chord, nextEvent(SONG_MILLIS));
        }
        // Code 2 with an empty level ends the play after the last chord.
        assertEquals("2 ", nextEvent(SONG_MILLIS));
        assertTrue(logOf("dalbedor").contains("nativeLoad 1 2 true"));
    }

    @Test
    public void loadWhileRenderingStartsNoSecondPlay() throws InterruptedException {
        call("cb_load_smf", 0, 0, false);
        assertEquals("0 0:0", nextEvent(SONG_MILLIS));
        // The first play is still rendering when this second load arrives.
        call("cb_load_smf", 0, 0, false);
        String event;
        // Chord events are skipped until the end event comes or a wait times out with null.
        do {
            event = nextEvent(SONG_MILLIS);
        } while (event != null && !event.equals("2 "));
        assertEquals("2 ", event);
        // Only one play began from chord 0, so the second load did not start another.
        assertEquals(1, Collections.frequency(logOf("dalbedor"), "nativePlay from chord 0"));
    }

    @Test
    public void stopReachesTheEngineOnlyWhileRendering() throws InterruptedException {
        call("cb_stop");
        // With nothing rendering, cb_stop does not call the engine.
        assertFalse(logOf("dalbedor").contains("nativeStop"));
        call("cb_load_smf", 0, 0, false);
        assertEquals("0 0:0", nextEvent(SONG_MILLIS));
        assertNull(call("cb_stop"));
        assertTrue(logOf("dalbedor").contains("nativeStop"));
        // After the stop, no further chord or end event arrives.
        assertNull(nextEvent(SONG_MILLIS));
    }

    @Test
    public void seekMovesThePlay() throws InterruptedException {
        call("cb_load_smf", 0, 0, false);
        assertEquals("0 0:0", nextEvent(SONG_MILLIS));
        // Seeking to 3 makes the next event chord 3, followed by the end, since chord 3 is the
        // last.
        assertNull(call("cb_seek", 3));
        assertEquals("0 0:3", nextEvent(SONG_MILLIS));
        assertEquals("2 ", nextEvent(SONG_MILLIS));
    }

    @Test
    public void pauseAndSectionsReachTheEngine() {
        assertNull(call("cb_pause"));
        assertNull(call("cb_section_loop", 1, 2));
        assertNull(call("cb_section_sync", 3));
        assertEquals(Arrays.asList("nativePause", "nativeSectionLoop 1 2", "nativeSectionSync 3"),
                logOf("dalbedor").subList(1, 4));
    }

    @Test
    public void exportWritesTheWavThenSignalsOnTheCallersLooper() throws Exception {
        assertNull(call("cb_export_wav", "song.wav", 7));
        File wav = new File(this.dataDir, "song.wav");
        // The file is written on another thread, so the test polls for it for about a second.
        for (int tries = 0; !wav.exists() && tries < 100; tries++) {
            Thread.sleep(10);
        }
        // The file exists but no event has come, because the done signal is posted to the main
        // looper rather than dispatched at once.
        assertNull(nextEvent(100));
        assertTrue(wav.exists());
        // The export leaves no _temp.wav behind in dataDir.
        assertFalse(new File(this.dataDir, "_temp.wav").exists());
        // Running the main looper's posted tasks delivers "6 ", so it can be read without waiting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("6 ", nextEvent(0));
        // A WAV file begins with "RIFF".
        assertArrayEquals("RIFF".getBytes(), Arrays.copyOf(Files.readAllBytes(wav.toPath()), 4));
        assertTrue(logOf("dalbedor").contains("nativeExportWav 7"));
    }

    @Test
    public void finishStopsTheEngineAndTheActivity() throws InterruptedException {
        call("cb_load_smf", 0, 0, false);
        assertEquals("0 0:0", nextEvent(SONG_MILLIS));
        assertNull(call("cb_finish"));
        assertTrue(logOf("dalbedor").contains("nativeStop"));
        // cb_finish stops the engine during a play and also finishes the activity, after which no
        // event arrives.
        assertTrue(this.activity.isFinishing());
        assertNull(nextEvent(SONG_MILLIS));
    }
}
