package com.dalbedor.ext;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Does the AIR runtime's part: calls the functions named in the system property "calls", each
 * with its words as arguments, and prints what comes back, e.g.
 * mvn -q test -Dtest=RuntimeExample -Dcalls="cb_init /tmp; cb_load_smf 0 0 false; cb_seek 2"
 */
public class RuntimeExample extends ExtensionSetup {
    private int logsShown;

    @Test
    public void run() throws InterruptedException {
        for (String line : System.getProperty("calls", "").split(";")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            Object[] args = new Object[words.length - 1];
            for (int i = 1; i < words.length; i++) {
                args[i - 1] = words[i].matches("-?\\d+") ? Integer.valueOf(words[i])
                        : words[i].matches("true|false") ? Boolean.valueOf(words[i]) : words[i];
            }
            System.out.println(words[0] + " returned " + call(words[0], args));
            settle(300);
        }
        // A play sends a chord event every half second: a quiet second means that none runs.
        while (settle(1000)) {
        }
    }

    /**
     * Waits a moment, runs what was posted to the main looper, then prints what arrived since the
     * last call; true when anything did.
     */
    private boolean settle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
        boolean arrived = false;
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; this.logsShown < logs.size(); this.logsShown++) {
            ShadowLog.LogItem item = logs.get(this.logsShown);
            if (item.tag.equals("dalbedor") || item.tag.equals("com.dalbedor")) {
                System.out.println("  log " + item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
                arrived = true;
            }
        }
        for (String[] event; (event = this.context.nextStatusEvent(0)) != null; arrived = true) {
            System.out.println("  status event " + event[0] + " \"" + event[1] + "\"");
        }
        for (Intent intent; (intent = shadowOf(this.activity).getNextStartedActivity()) != null; arrived = true) {
            System.out.println("  started " + intent.getAction() + " type " + intent.getType() + " data " + intent.getData());
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner != null) {
                System.out.println("    of " + inner.getAction() + " type " + inner.getType() + " flags " + inner.getFlags()
                        + " extras " + inner.getExtras() + " clip " + inner.getClipData());
            }
        }
        return arrived;
    }
}
