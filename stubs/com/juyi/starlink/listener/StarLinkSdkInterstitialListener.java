/* Stand-in for the StarLink ad SDK, which no registry serves: just what AdManager calls. */
package com.juyi.starlink.listener;

import com.juyi.starlink.domain.StarLinkError;

public interface StarLinkSdkInterstitialListener {
    void onInterstitialAdLoadSuccess(String posId);
    void onInterstitialAdLoadError(StarLinkError error, String posId);
    void onInterstitialAdPlayStart();
    void onInterstitialAdPlayEnd();
    void onInterstitialAdPlayError(StarLinkError error, String posId);
    void onInterstitialAdClicked();
    void onInterstitialAdClosed();
}
