/*
 * Checks the device-facing functions: sharing a file, opening a URL, reading the phone's call
 * state, the keep-screen-on flag and importing content from a URI. Each test calls a function by
 * name, then reads what Robolectric's shadows recorded: the next started activity, the window
 * flags, the engine's log under the tag "dalbedor" and files below dataDir. JUnit runs the
 * superclass's @Before first, so the context already has its activity when cb_init runs here.
 */
package com.dalbedor.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

public class DeviceTest extends ExtensionSetup {
    private static final byte[] SONG = "RIFF song".getBytes();

    @Before
    public void init() {
        // Gives the engine dataDir, where cb_mail_file looks for song.wav and cb_write_content
        // writes content-import.json.
        call("cb_init", this.dataDir.getPath());
    }

    @Test
    public void mailFileSharesACopyThroughTheFileProvider() throws Exception {
        Files.write(new File(this.dataDir, "song.wav").toPath(), SONG);
        assertNull(call("cb_mail_file", "song.wav", "audio/wav"));
        // The share goes out from a copy in the activity's files dir, and that copy must hold the
        // same bytes as the source in dataDir.
        assertArrayEquals(SONG, Files.readAllBytes(new File(this.activity.getFilesDir(), "song.wav").toPath()));
        // The chooser wraps the ACTION_SEND intent as its EXTRA_INTENT, so the send details are
        // checked on the inner intent.
        Intent chooser = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/wav", send.getType());
        // Without the read grant, the app picked in the chooser could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI joins the provider authority, the "files" path and the file name, so the file is
        // reached through the provider rather than by path.
        assertEquals("content://com.dalbedor.lite.fileprovider/files/song.wav", uri.toString());
        assertEquals("Dalbedor export", send.getClipData().getDescription().getLabel());
        // The ClipData carries the same URI as EXTRA_STREAM.
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        // Reading through the content resolver shows that the URI resolves to the copied bytes,
        // not only that its string is right.
        try (InputStream stream = this.activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(SONG, stream.readAllBytes());
        }
    }

    @Test
    public void openUrlStartsAView() {
        assertNull(call("cb_open_url", "https://example.org/song"));
        Intent view = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/song"), view.getData());
    }

    @Test
    public void phoneIsIdleWithoutACall() {
        // The shadow telephony manager starts with no call, so the phone counts as idle and the
        // engine is not paused.
        assertTrue(call("cb_phone_is_idle").getAsBool());
        assertFalse(logOf("dalbedor").contains("nativePause"));
    }

    @Test
    public void phoneInACallPausesTheEngine() {
        TelephonyManager telephonyManager = (TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE);
        // CALL_STATE_OFFHOOK marks a call in progress, which makes the function return false and
        // pause the engine.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(call("cb_phone_is_idle").getAsBool());
        assertTrue(logOf("dalbedor").contains("nativePause"));
    }

    @Test
    public void setScreenOnSetsAndClearsTheFlag() {
        call("cb_set_screen_on", true);
        assertTrue((this.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Clearing is checked on a window where the flag was just set; only that bit is masked,
        // since other window flags may be set.
        call("cb_set_screen_on", false);
        assertEquals(0, this.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void writeContentCopiesWhatTheUriHolds() throws Exception {
        File source = this.folder.newFile("chords.json");
        Files.write(source.toPath(), SONG);
        assertNull(call("cb_write_content", Uri.fromFile(source).toString()));
        // The copy lands in dataDir as content-import.json, not under the source's name
        // chords.json.
        assertArrayEquals(SONG, Files.readAllBytes(new File(this.dataDir, "content-import.json").toPath()));
    }

    @Test
    public void writeContentCopiesAStreamThatCountsNothingAvailable() throws Exception {
        Uri uri = Uri.parse("content://com.dalbedor.provider/chords.json");
        // Like a provider's pipe, the stream holds data but tells of none ahead.
        shadowOf(this.activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(SONG) {
            // Returning 0 while bytes remain means a copy that stopped on available() would write
            // an empty file and fail the comparison below.
            @Override
            public synchronized int available() {
                return 0;
            }
        });
        call("cb_write_content", uri.toString());
        assertArrayEquals(SONG, Files.readAllBytes(new File(this.dataDir, "content-import.json").toPath()));
    }

    @Test
    public void writeContentFromAnUnopenableUriWritesNothing() {
        // No stream is registered for this URI, so opening it fails: the call returns null, no
        // file is written and nothing is logged under the error tag.
        assertNull(call("cb_write_content", "content://com.dalbedor.nothing/here"));
        assertFalse(new File(this.dataDir, "content-import.json").exists());
        assertTrue(logOf("com.dalbedor").isEmpty());
    }
}
