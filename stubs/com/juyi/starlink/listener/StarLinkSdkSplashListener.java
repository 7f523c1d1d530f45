/* Stand-in for the StarLink ad SDK, which no registry serves: just what AdManager calls. */
package com.juyi.starlink.listener;

import com.juyi.starlink.domain.StarLinkError;

public interface StarLinkSdkSplashListener {
    void onSplashAdFailToLoad(StarLinkError error, String posId);
    void onSplashAdSuccessPresent();
    void onSplashAdSuccessLoad(String posId);
    void onSplashClosed();
    void onSplashAdClicked();
}
