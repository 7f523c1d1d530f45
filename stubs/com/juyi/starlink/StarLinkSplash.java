/* Stand-in for the StarLink ad SDK, which no registry serves: just what AdManager calls. */
package com.juyi.starlink;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.juyi.starlink.listener.StarLinkSdkSplashListener;
import com.juyi.starlink.req.SplashStarLinkRequest;

/** Loads, presents a plain coloured view for 3 s, then closes. */
public final class StarLinkSplash extends StarLinkAd {
    private final Activity activity;
    private final SplashStarLinkRequest request;
    private final StarLinkSdkSplashListener listener;

    public StarLinkSplash(Activity activity, SplashStarLinkRequest request, StarLinkSdkSplashListener listener) {
        this.activity = activity;
        this.request = request;
        this.listener = listener;
    }

    public void loadAndShow(ViewGroup container) {
        post(0, () -> {
            listener.onSplashAdSuccessLoad(request.posId);
            View ad = new View(activity);
            ad.setBackgroundColor(Color.rgb(0x2E, 0x6F, 0xD8));
            container.addView(ad, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            listener.onSplashAdSuccessPresent();
        });
        post(3_000, listener::onSplashClosed);
    }
}
