/* Stand-in for the StarLink ad SDK, which no registry serves: just what AdManager calls. */
package com.juyi.starlink.listener;

import com.juyi.starlink.AdRewardVerify;
import com.juyi.starlink.domain.StarLinkError;

public interface StarLinkSdkRewardListener {
    void onVideoAdLoadSuccess(String posId);
    void onVideoAdLoadError(StarLinkError error, String posId);
    void onVideoAdPlayStart();
    void onVideoAdPlayError(StarLinkError error, String posId);
    void onVideoAdPlayEnd();
    void onVideoAdClicked();
    void onVideoRewarded(String transId, AdRewardVerify type);
    void onVideoAdClosed();
}
