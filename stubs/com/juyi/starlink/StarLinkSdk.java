/* Stand-in for the StarLink ad SDK, which no registry serves: just what AdManager calls. */
package com.juyi.starlink;

import android.content.Context;

import com.juyi.starlink.enums.ConsentStatus;

public final class StarLinkSdk {
    private static final StarLinkSdk INSTANCE = new StarLinkSdk();

    private boolean adultContent;
    private boolean debug;
    private boolean personalized;
    private String appId;
    private ConsentStatus consent;

    private StarLinkSdk() {}

    public static StarLinkSdk getInstance() { return INSTANCE; }

    public void setAdultContentEnabled(boolean enabled) { adultContent = enabled; }

    public void setDebugEnabled(boolean enabled) { debug = enabled; }

    public void setPersonalizedAdvertisingEnabled(boolean enabled) { personalized = enabled; }

    public void initialize(Context context, String appId) { this.appId = appId; }

    public void setGDPRStatus(ConsentStatus status) { consent = status; }
}
