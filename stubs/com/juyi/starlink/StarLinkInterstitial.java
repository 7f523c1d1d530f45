/* Stand-in for the StarLink ad SDK, which no registry serves: just what AdManager calls. */
package com.juyi.starlink;

import android.app.Activity;

import java.util.Map;

import com.juyi.starlink.listener.StarLinkSdkInterstitialListener;
import com.juyi.starlink.req.InterstitialStarLinkRequest;

/** Loads; when shown, plays for 3 s, ends and closes. */
public final class StarLinkInterstitial extends StarLinkAd {
    private final InterstitialStarLinkRequest request;
    private final StarLinkSdkInterstitialListener listener;

    public StarLinkInterstitial(Activity activity, InterstitialStarLinkRequest request, StarLinkSdkInterstitialListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public void loadInterstitialAd() { load(() -> listener.onInterstitialAdLoadSuccess(request.posId)); }

    public boolean isAdReady() { return ready; }

    public void show(Map<String, Object> params) {
        ready = false;
        post(0, listener::onInterstitialAdPlayStart);
        post(3_000, () -> {
            listener.onInterstitialAdPlayEnd();
            listener.onInterstitialAdClosed();
        });
    }
}
