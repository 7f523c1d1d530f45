/* Stand-in for the StarLink ad SDK, which no registry serves: just what AdManager calls. */
package com.juyi.starlink;

import android.os.Handler;
import android.os.Looper;

/** Posts an ad's callbacks on the main looper, as the network would; destroy drops those pending. */
abstract class StarLinkAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object token = new Object();
    boolean ready;

    void post(long delayMs, Runnable callback) {
        handler.postAtTime(callback, token, android.os.SystemClock.uptimeMillis() + delayMs);
    }

    /** Loads without a network: ready at once, then [loaded] runs. */
    void load(Runnable loaded) {
        post(0, () -> {
            ready = true;
            loaded.run();
        });
    }

    public void destroy() { handler.removeCallbacksAndMessages(token); }
}
