package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the AIR runtime's FREContext. The runtime hands the context its activity and
 * reads the status events that the context dispatches, in the order they were sent, from any
 * thread.
 */
public abstract class FREContext {
    private final BlockingQueue<String[]> statusEvents = new LinkedBlockingQueue<>();
    private Activity activity;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return this.activity;
    }

    /**
     * The runtime's part: hands the context the activity that hosts the application.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        this.statusEvents.add(new String[] {code, level});
    }

    /**
     * The runtime's part: the oldest status event not read yet as {code, level}, waiting up to
     * timeoutMillis for one, or null when none arrived.
     */
    public String[] nextStatusEvent(long timeoutMillis) throws InterruptedException {
        return this.statusEvents.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
