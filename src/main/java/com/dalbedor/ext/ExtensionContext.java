/*
 * Bridges an AIR application to the native dalbedor audio library by exposing the named functions
 * built in getFunctions, most of which pass their arguments straight to native methods. Init has
 * to run first, because it fills in the shared activity, dataDir and audioTrack fields that the
 * other functions read. Loading a file starts a render thread that plays the shared AudioTrack
 * through nativePlay, while stop, pause, seek and the section calls steer the native side from the
 * calling thread. The CB_ codes reach AIR as status events, and dispose stops the thread and
 * releases the track and the native state.
 */
package com.dalbedor.ext;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ExtensionContext extends FREContext {
    /**
     * These are event codes that are sent as the code string of a status event. In the code here,
     * CB_NEXT_CHORD comes from chordChangeCallback and CB_EXPORT_COMPLETE comes from the WAV
     * export thread.
     */
    public static final int CB_EXPORT_COMPLETE = 6;
    public static final int CB_FINISHED = 2;
    public static final int CB_NEXT_CHORD = 0;
    public static final int CB_NEXT_SECTION = 1;
    public static final int CB_NOOP = 5;
    public static final int CB_PHONECALL = 7;
    public static final int CB_REWIND = 3;
    public static final int CB_SHAKE = 8;
    public static final int CB_TRACE = 1000;
    public static final int CB_WAKEUP = 4;
    private static final boolean DEBUG_LOG = false;
    /**
     * This is set by init from the FRE context. A function that reads it before init has run
     * throws inside its own try block and only reports the error through except.
     */
    private Activity activity;
    /**
     * Created in init with the size given by getBufferCount, this is played by the render thread
     * and then stopped, released and set to null in dispose.
     */
    private AudioTrack audioTrack;
    /**
     * This is the directory passed as init's first argument. getWorkPath resolves every work file
     * name under it, including the WAV export files and content-import.json.
     */
    private String dataDir;
    private Thread renderThread;
    /**
     * It is volatile because the render thread clears it while the FRE calling thread reads it in
     * loadSMF, stop and finish.
     */
    private volatile boolean isRendering = false;
    /**
     * Like the other wrappers, this catches any failure, including a missing argument or a non-int
     * value, and reports it through except. It always returns null to AIR.
     */
    private final FREFunction sectionLoop = new FREFunction() {
        @Override // com.adobe.fre.FREFunction
        public FREObject call(FREContext fREContext, FREObject[] fREObjectArr) {
            try {
                ExtensionContext.this.nativeSectionLoop(fREObjectArr[0].getAsInt(), fREObjectArr[1].getAsInt());
                return null;
            } catch (Exception e) {
                ExtensionContext.this.except("sectionLoop", e);
                return null;
            }
        }
    };
    private final FREFunction sectionSync = new FREFunction() {
        @Override // com.adobe.fre.FREFunction
        public FREObject call(FREContext fREContext, FREObject[] fREObjectArr) {
            try {
                ExtensionContext.this.nativeSectionSync(fREObjectArr[0].getAsInt());
                return null;
            } catch (Exception e) {
                ExtensionContext.this.except("sectionSync", e);
                return null;
            }
        }
    };
    /**
     * The order matters here. The buffer count is worked out before the track is created, and
     * activity must be set before getAudioTrack, setOrientation and setBackground use it. If any
     * step throws, the steps after it, including nativeInit, are skipped.
     */
    private final FREFunction init = new FREFunction() {
        @Override // com.adobe.fre.FREFunction
        public FREObject call(FREContext fREContext, FREObject[] fREObjectArr) {
            try {
                int bufferCount = ExtensionContext.this.getBufferCount();
                // dataDir is assigned first because getWorkPath and nativeInit both depend on it.
                ExtensionContext.this.dataDir = fREObjectArr[0].getAsString();
                ExtensionContext.this.activity = fREContext.getActivity();
                ExtensionContext.this.audioTrack = ExtensionContext.this.getAudioTrack(bufferCount);
                ExtensionContext.this.setOrientation();
                ExtensionContext.this.setBackground();
                // The same bufferCount that sized the AudioTrack in bytes is passed on here,
                // together with the activity's AssetManager.
                ExtensionContext.this.nativeInit(ExtensionContext.this.dataDir, ExtensionContext.this.activity.getAssets(), bufferCount);
                return null;
            } catch (Exception e) {
                ExtensionContext.this.except("init", e);
                return null;
            }
        }
    };
    /**
     * The argument is a content URI string. writeContentToFile swallows its own errors, so this
     * catch only sees failures in reading the argument.
     */
    private final FREFunction writeContent = new FREFunction() {
        @Override // com.adobe.fre.FREFunction
        public FREObject call(FREContext fREContext, FREObject[] fREObjectArr) {
            try {
                ExtensionContext.this.writeContentToFile(fREObjectArr[0].getAsString());
                return null;
            } catch (Exception e) {
                ExtensionContext.this.except("writeContent", e);
                return null;
            }
        }
    };
    /**
     * This passes the message to log, whose body is empty, so a call has no visible effect.
     * getFunctions also registers this same function under cb_copy_db.
     */
    private final FREFunction trace = new FREFunction() {
        @Override // com.adobe.fre.FREFunction
        public FREObject call(FREContext fREContext, FREObject[] fREObjectArr) {
            try {
                ExtensionContext.this.log(fREObjectArr[0].getAsString());
                return null;
            } catch (Exception e) {
                ExtensionContext.this.except("init", e);
                return null;
            }
        }
    };
    /**
     * True sets FLAG_KEEP_SCREEN_ON, false clears it.
     */
    private final FREFunction setScreenOn = new FREFunction() {
        // It reads the Boolean argument and sets or clears the keep-screen-on flag on the
        // activity's window. An error, such as activity not being set yet, is logged and null is
        // returned.
        @Override // com.adobe.fre.FREFunction
        public FREObject call(FREContext fREContext, FREObject[] fREObjectArr) {
            try {
                boolean keepOn = fREObjectArr[0].getAsBool();
                Window window = ExtensionContext.this.activity.getWindow();
                if (keepOn) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    return null;
                }
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                return null;
            } catch (Exception e) {
                ExtensionContext.this.except("setScreenOn", e);
                return null;
            }
        }
    };
    private final FREFunction phoneIsIdle = new FREFunction() {
        @Override // com.adobe.fre.FREFunction
        public FREObject call(FREContext fREContext, FREObject[] fREObjectArr) {
            try {
                // A null TelephonyManager counts as idle. Any state other than CALL_STATE_IDLE
                // pauses playback before the result is returned.
                TelephonyManager telephonyManager = (TelephonyManager) ExtensionContext.this.activity.getBaseContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);
                boolean idle = true;
                if (telephonyManager != null) {
                    idle = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
                }
                if (!idle) {
                    ExtensionContext.this.nativePause();
                }
                return FREObject.newObject(idle);
            } catch (Exception e) {
                ExtensionContext.this.except("phoneIsIdle", e);
                return null;
            }
        }
    };
    /**
     * Arguments are the file name in dataDir and a MIME type. The file is copied into the app's
     * internal files directory, a FileProvider content URI is made for the copy, and a share
     * chooser is opened for it.
     */
    private final FREFunction mailFileExport = new FREFunction() {
        @Override // com.adobe.fre.FREFunction
        public FREObject call(FREContext fREContext, FREObject[] fREObjectArr) {
            try {
                String fileName = fREObjectArr[0].getAsString();
                String mimeType = fREObjectArr[1].getAsString();
                // The authority depends on the package. For example, the package
                // com.dalbedor.demo.gui makes isLite true and so selects
                // com.dalbedor.lite.fileprovider.
                String authority = ExtensionContext.this.isLite() ? "com.dalbedor.lite.fileprovider" : "com.dalbedor.fileprovider";
                File workPath = ExtensionContext.this.getWorkPath(fileName);
                File exportPath = ExtensionContext.this.getExportPath(fileName);
                ExtensionContext.this.log("Copying to provider dir: " + workPath + " to " + exportPath);
                // If the copy fails, the IOException it throws skips the URI and the intent, and
                // the error reaches except.
                ExtensionContext.copyFile(workPath, exportPath);
                Uri uri = FileProvider.getUriForFile(ExtensionContext.this.activity, authority, exportPath);
                ExtensionContext.this.log("Created URI: " + uri);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // The read grant covers the ClipData URIs, so the stream URI is placed there as well
                // as in the extra.
                intent.setClipData(ClipData.newRawUri("Dalbedor export", uri));
                // The read grant lets the app the user picks open the content URI without holding
                // storage permission of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType(mimeType);
                ExtensionContext.this.log("Starting intent...");
                ExtensionContext.this.activity.startActivity(Intent.createChooser(intent, "Send eas_file..."));
                return null;
            } catch (Exception e) {
                ExtensionContext.this.except("mailFileExport", e);
                return null;
            }
        }
    };
    /**
     * The two ints and the Boolean pass unchanged to nativeLoad. A render thread is started only
     * when none is marked active, so loading again during playback reuses the running thread.
     */
    private final FREFunction loadSMF = new FREFunction() {
        @Override // com.adobe.fre.FREFunction
        public FREObject call(FREContext fREContext, FREObject[] fREObjectArr) {
            try {
                ExtensionContext.this.nativeLoad(fREObjectArr[0].getAsInt(), fREObjectArr[1].getAsInt(), fREObjectArr[2].getAsBool());
                if (!ExtensionContext.this.isRendering) {
                    ExtensionContext.this.startRenderThread();
                }
                return null;
            } catch (Exception e) {
                ExtensionContext.this.except("play", e);
                return null;
            }
        }
    };
    /**
     * Arguments are the target file name in dataDir and an int passed to nativeExportWav. The FRE
     * call returns at once while the export runs on a new thread.
     */
    private final FREFunction exportWAV = new FREFunction() {
        @Override // com.adobe.fre.FREFunction
        public FREObject call(FREContext fREContext, FREObject[] fREObjectArr) {
            try {
                String fileName = fREObjectArr[0].getAsString();
                final int asInt = fREObjectArr[1].getAsInt();
                // The Handler binds to the calling thread's Looper, so the completion event is
                // posted back to that thread instead of being sent from the worker.
                final Handler handler = new Handler();
                final File tempFile = ExtensionContext.this.getWorkPath("_temp.wav");
                final File exportFile = ExtensionContext.this.getWorkPath(fileName);
                new Thread() {
                    @Override // java.lang.Thread, java.lang.Runnable
                    public void run() {
                        ExtensionContext.this.nativeExportWav(asInt);
                        // After the native export returns, _temp.wav in dataDir is renamed to the
                        // requested name. CB_EXPORT_COMPLETE is posted whether the rename succeeds
                        // or not.
                        tempFile.renameTo(exportFile);
                        handler.post(ExtensionContext.this.onRenderComplete);
                    }
                }.start();
                return null;
            } catch (Exception e) {
                ExtensionContext.this.except("exportWav", e);
                return null;
            }
        }
    };
    /**
     * It runs on the thread whose Looper the export's Handler was bound to, and it sends an event
     * with an empty level string.
     */
    private final Runnable onRenderComplete = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            ExtensionContext.this.eventCallback(CB_EXPORT_COMPLETE);
        }
    };
    private final FREFunction notImplemented = new FREFunction() {
        @Override // com.adobe.fre.FREFunction
        public FREObject call(FREContext fREContext, FREObject[] fREObjectArr) {
            ExtensionContext.this.log("notImplemented");
            return null;
        }
    };
    /**
     * nativeStop is sent only while a render thread is marked active, so a stop with nothing
     * playing does nothing.
     */
    private final FREFunction stop = new FREFunction() {
        @Override // com.adobe.fre.FREFunction
        public FREObject call(FREContext fREContext, FREObject[] fREObjectArr) {
            if (ExtensionContext.this.isRendering) {
                ExtensionContext.this.nativeStop();
            }
            return null;
        }
    };
    /**
     * Unlike stop, this calls nativePause whatever the rendering state is.
     */
    private final FREFunction pause = new FREFunction() {
        @Override // com.adobe.fre.FREFunction
        public FREObject call(FREContext fREContext, FREObject[] fREObjectArr) {
            ExtensionContext.this.nativePause();
            return null;
        }
    };
    /**
     * The argument is parsed as a URI and opened with ACTION_VIEW. If no app can handle it,
     * startActivity throws ActivityNotFoundException, and except logs it.
     */
    private final FREFunction openURL = new FREFunction() {
        @Override // com.adobe.fre.FREFunction
        public FREObject call(FREContext fREContext, FREObject[] fREObjectArr) {
            try {
                ExtensionContext.this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fREObjectArr[0].getAsString())));
                return null;
            } catch (Exception e) {
                ExtensionContext.this.except("openURL", e);
                return null;
            }
        }
    };
    private final FREFunction seek = new FREFunction() {
        @Override // com.adobe.fre.FREFunction
        public FREObject call(FREContext fREContext, FREObject[] fREObjectArr) {
            try {
                // The int argument goes to nativeSeek unchanged.
                ExtensionContext.this.nativeSeek(fREObjectArr[0].getAsInt());
                return null;
            } catch (Exception e) {
                ExtensionContext.this.except("seek", e);
                return null;
            }
        }
    };
    private final FREFunction finish = new FREFunction() {
        @Override // com.adobe.fre.FREFunction
        public FREObject call(FREContext fREContext, FREObject[] fREObjectArr) {
            // Any running playback is stopped before the host activity, taken from the FRE
            // context, is finished.
            try {
                ExtensionContext.this.log("finish");
                if (ExtensionContext.this.isRendering) {
                    ExtensionContext.this.nativeStop();
                }
                ExtensionContext.this.getActivity().finish();
                return null;
            } catch (Exception e) {
                ExtensionContext.this.except("finish", e);
                return null;
            }
        }
    };

    /**
     * These are implemented in the library loaded by the static block. Their int and Boolean
     * parameters arrive unchanged from the FRE arguments.
     */
    native void nativeDestroy();

    native void nativeExportWav(int i);

    native void nativeInit(String dataDir, AssetManager assets, int bufferCount);

    native void nativeLoad(int i, int i2, boolean z);

    native void nativePause();

    /**
     * It is called only on the render thread, and it receives the shared track that it plays into.
     */
    native void nativePlay(AudioTrack audioTrack);

    native void nativeSectionLoop(int i, int i2);

    native void nativeSectionSync(int i);

    native void nativeSeek(int i);

    native void nativeStop();

    static {
        // Loads libdalbedor when the class is first used, before any native method can be called.
        System.loadLibrary("dalbedor");
    }

    @Override // com.adobe.fre.FREContext
    public void dispose() {
        // Teardown order: the render thread is stopped and waited for, then the audio track is
        // stopped, released and dropped before nativeDestroy releases the native state.
        if (this.renderThread != null) {
            this.renderThread.interrupt();
            try {
                // A stop sent before the thread reaches nativePlay is missed, so it is sent again
                // until the thread has exited.
                while (this.renderThread.isAlive()) {
                    nativeStop();
                    // Each pass waits at most 100 ms, so nativeStop is sent again about every 100
                    // ms until the render thread has exited.
                    this.renderThread.join(100);
                }
            } catch (InterruptedException e) {
                except("dispose", e);
            }
        }
        // audioTrack is null when init never ran or failed before the track was created.
        if (this.audioTrack != null) {
            this.audioTrack.stop();
            this.audioTrack.release();
        }
        this.audioTrack = null;
        nativeDestroy();
    }

    public void chordChangeCallback(int i, int i2) {
        // Locale.ENGLISH keeps ASCII digits on every device locale. For example, (3, 12) sends
        // code "0" with level "3:12".
        dispatchStatusEventAsync(String.valueOf(CB_NEXT_CHORD), String.format(Locale.ENGLISH, "%d:%d", i, i2));
    }

    @Override // com.adobe.fre.FREContext
    public Map<String, FREFunction> getFunctions() {
        // The keys are the names that AIR calls. Each call returns a new map, but the function
        // objects in it are shared fields of this context.
        Map<String, FREFunction> hashMap = new HashMap<>();
        hashMap.put("cb_init", this.init);
        hashMap.put("cb_load_smf", this.loadSMF);
        hashMap.put("cb_seek", this.seek);
        hashMap.put("cb_pause", this.pause);
        hashMap.put("cb_stop", this.stop);
        hashMap.put("cb_export_wav", this.exportWAV);
        hashMap.put("cb_mail_file", this.mailFileExport);
        hashMap.put("cb_open_url", this.openURL);
        hashMap.put("cb_phone_is_idle", this.phoneIsIdle);
        hashMap.put("cb_set_screen_on", this.setScreenOn);
        hashMap.put("cb_write_content", this.writeContent);
        hashMap.put("cb_finish", this.finish);
        hashMap.put("cb_trace", this.trace);
        hashMap.put("cb_copy_db", this.trace);
        hashMap.put("cb_section_loop", this.sectionLoop);
        hashMap.put("cb_section_sync", this.sectionSync);
        return hashMap;
    }

    private void eventCallback(int code) {
        dispatchStatusEventAsync(String.valueOf(code), "");
    }

    private AudioTrack getAudioTrack(int bufferCount) {
        // Each buffer unit is 8192 bytes, which is 2048 frames of 16-bit stereo, or about 46.4 ms
        // at 44100 Hz. A count of 3, for example, gives 24576 bytes.
        int bufferSize = bufferCount * 8192;
        // AudioTrack.Builder is only available from API 23, so older devices use the stream-type
        // constructor with the same format.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(44100)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                    .setBufferSizeInBytes(bufferSize).build();
        }
        return new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize, AudioTrack.MODE_STREAM);
    }

    // Screens with a diagonal of 7 inches or more get landscape, smaller ones portrait.
    int getOrientation() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The larger dpi sizes both axes. For example, 1280x800 at 213 dpi gives 6.01 x 3.76
        // inches, a 7.09-inch diagonal, so landscape is returned. Below 7 inches the result is
        // portrait.
        double max = Math.max(displayMetrics.xdpi, displayMetrics.ydpi);
        // The ratio is pixels divided by dots per inch, so the result is in inches.
        double widthInches = displayMetrics.widthPixels / max;
        double heightInches = displayMetrics.heightPixels / max;
        return Math.sqrt(Math.pow(heightInches, 2.0d) + Math.pow(widthInches, 2.0d)) >= 7.0d
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    void setOrientation() {
        // Init calls this once activity is set. The orientation is chosen once and does not follow
        // later display changes.
        this.activity.setRequestedOrientation(getOrientation());
    }

    /**
     * Copies a content URI into content-import.json in dataDir, overwriting any existing file. The
     * stream is read to its end in 8192-byte chunks, as available() may count only part of it or
     * nothing, and the file is written only once the whole stream has been read. Errors are logged
     * and never thrown.
     */
    private void writeContentToFile(String contentUri) {
        Uri uri = Uri.parse(contentUri);
        File workPath = getWorkPath("content-import.json");
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = this.activity.getContentResolver().openInputStream(uri);
            // A null stream from the resolver skips the write, and any existing
            // content-import.json stays as it was.
            if (inputStream != null) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                while (true) {
                    int read = inputStream.read(buffer);
                    // read returns -1 at the end of the stream. It returns 0 only for a
                    // zero-length buffer, so the test "<= 0" ends the loop only at the end of the
                    // stream.
                    if (read <= 0) {
                        break;
                    }
                    content.write(buffer, 0, read);
                }
                // The output file is opened only after the whole stream is in memory, so a read
                // failure leaves any earlier file unchanged.
                fileOutputStream = new FileOutputStream(workPath);
                content.writeTo(fileOutputStream);
            }
        } catch (Exception e) {
            log(e.getMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e2) {
                log(e2.getMessage());
            }
        }
    }

    private void setBackground() {
        Window window = this.activity.getWindow();
        // The status bar color needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS in order to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // parseColor turns the six-digit hex string into an opaque ARGB int.
        window.setStatusBarColor(Color.parseColor("#26404d"));
    }

    private int getBufferCount() {
        // The division of the minimum buffer size by 8192 is an int division, done before ceil.
        // For example, 15376 bytes gives 15376 / 8192 = 1, plus 1, so 2 units, while 3528 gives 0
        // + 1 = 1.
        int bufferCount = (int) (Math.ceil(
                AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT) / 8192) + 1.0d);
        // The floor of 2 also covers error results from getMinBufferSize. A negative value divided
        // by 8192 gives 0, which would otherwise give a count of 1.
        if (bufferCount < 2) {
            return 2;
        }
        return bufferCount;
    }

    private File getExportPath(String fileName) {
        // This resolves under the app's internal files directory, not dataDir, and mailFileExport
        // shares the file from there.
        return new File(this.activity.getFilesDir(), fileName);
    }

    private File getWorkPath(String fileName) {
        return new File(this.dataDir, fileName);
    }

    /**
     * Copies in 8192-byte chunks. An IOException is printed and thrown on, so the caller stops.
     */
    private static void copyFile(File source, File target) throws IOException {
        // try-with-resources closes both streams, even when the copy fails. Opening the target
        // creates it, or truncates an existing file first.
        try (InputStream fileInputStream = new FileInputStream(source); OutputStream fileOutputStream = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read <= 0) {
                    break;
                }
                fileOutputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private boolean isLite() {
        // The comparison ignores case. Any package name other than this one selects the
        // full-version file provider authority.
        return this.activity.getApplicationContext().getPackageName().equalsIgnoreCase("com.dalbedor.demo.gui");
    }

    /**
     * The track is started before nativePlay, which blocks until playback ends. isRendering is
     * true from the thread's start until the track is stopped once nativePlay returns.
     */
    private void startRenderThread() {
        this.renderThread = new Thread() {
            @Override // java.lang.Thread, java.lang.Runnable
            public void run() {
                ExtensionContext.this.log("Starting audio playback");
                ExtensionContext.this.audioTrack.play();
                ExtensionContext.this.nativePlay(ExtensionContext.this.audioTrack);
                ExtensionContext.this.audioTrack.stop();
                ExtensionContext.this.isRendering = false;
                ExtensionContext.this.log("Audio render thread has exited");
            }
        };
        // The flag is set before start, so a loadSMF or stop that follows right away already sees
        // the thread as active, and no second render thread is started.
        this.isRendering = true;
        this.renderThread.start();
    }

    // Debug logging is disabled.
    private void log(String message) {
    }

    /**
     * Errors are always written to the Android log under the tag com.dalbedor, whatever the debug
     * setting is.
     */
    private void except(String name, Throwable error) {
        Log.e("com.dalbedor", name, error);
    }
}
