/* Stand-in for the StarLink ad SDK, which no registry serves: just what AdManager calls. */
package com.juyi.starlink;

import android.app.Activity;

import java.util.Map;

import com.juyi.starlink.listener.StarLinkSdkRewardListener;
import com.juyi.starlink.req.RewardStarLinkRequest;

/** Loads; when shown, plays for 5 s, rewards with a transaction id of user and sId, ends and closes. */
public final class StarLinkReward extends StarLinkAd {
    private final RewardStarLinkRequest request;
    private final StarLinkSdkRewardListener listener;

    public StarLinkReward(Activity activity, RewardStarLinkRequest request, StarLinkSdkRewardListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public void loadRewardAd() { load(() -> listener.onVideoAdLoadSuccess(request.posId)); }

    public boolean isReady() { return ready; }

    public void show(Map<String, Object> params) {
        ready = false;
        String transId = request.userId + ":" + params.get("sId");
        post(0, listener::onVideoAdPlayStart);
        post(5_000, () -> {
            listener.onVideoRewarded(transId, new AdRewardVerify());
            listener.onVideoAdPlayEnd();
            listener.onVideoAdClosed();
        });
    }
}
