package com.dalbedor.ext;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Joins the extension as the AIR runtime does: creates it and its context, and hands the context
 * an activity; functions are then called by name with FREObject arguments.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ExtensionSetup {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected final Extension extension = new Extension();
    protected Activity activity;
    protected FREContext context;
    protected File dataDir;

    @Before
    public void startRuntime() throws IOException {
        this.dataDir = this.folder.newFolder("data");
        this.activity = Robolectric.buildActivity(Activity.class).setup().get();
        this.extension.initialize();
        this.context = this.extension.createContext("");
        this.context.setActivity(this.activity);
    }

    @After
    public void stopRuntime() {
        this.context.dispose();
        this.extension.dispose();
    }

    /**
     * Calls a function by name: an Integer goes as an int, a Boolean as a bool, anything else as
     * a String.
     */
    protected FREObject call(String name, Object... args) {
        FREObject[] fREObjectArr = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Integer) {
                fREObjectArr[i] = FREObject.newObject((Integer) args[i]);
            } else if (args[i] instanceof Boolean) {
                fREObjectArr[i] = FREObject.newObject((Boolean) args[i]);
            } else {
                fREObjectArr[i] = FREObject.newObject(String.valueOf(args[i]));
            }
        }
        return this.context.getFunctions().get(name).call(this.context, fREObjectArr);
    }

    /**
     * The next status event as "code level", waiting up to the given time, or null.
     */
    protected String nextEvent(long timeoutMillis) throws InterruptedException {
        String[] event = this.context.nextStatusEvent(timeoutMillis);
        return event == null ? null : event[0] + " " + event[1];
    }

    protected static List<String> logOf(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
