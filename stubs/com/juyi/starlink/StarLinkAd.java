/* Stand-in for the StarLink ad SDK, which no registry serves: just what AdManager calls. */
package com.juyi.starlink;

import android.os.Handler;
import android.os.Looper;

/** Posts an ad's callbacks on the main looper, as the network would; destroy drops those pending. */
abstract class StarLinkAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object token = new Object();

    void post(long delayMs, Runnable callback) {
        handler.postAtTime(callback, token, android.os.SystemClock.uptimeMillis() + delayMs);
    }

    public void destroy() { handler.removeCallbacksAndMessages(token); }
}
