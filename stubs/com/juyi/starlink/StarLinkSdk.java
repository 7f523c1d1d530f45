/* Stand-in for the StarLink ad SDK, which no registry serves: just what AdManager calls. */
package com.juyi.starlink;

import android.content.Context;

import com.juyi.starlink.enums.ConsentStatus;

/** The stand-in serves every ad the same way, so these settings change nothing. */
public final class StarLinkSdk {
    private static final StarLinkSdk INSTANCE = new StarLinkSdk();

    private StarLinkSdk() {}

    public static StarLinkSdk getInstance() { return INSTANCE; }

    public void setAdultContentEnabled(boolean enabled) {}

    public void setDebugEnabled(boolean enabled) {}

    public void setPersonalizedAdvertisingEnabled(boolean enabled) {}

    public void initialize(Context context, String appId) {}

    public void setGDPRStatus(ConsentStatus status) {}
}
