/*
 * Robolectric tests that drive the ad flow through the page bridge of a live MainActivity: consent
 * answers, rewarded and interstitial results delivered as JavaScript to the page, the splash
 * timeout, reward settlement order, and the flag a bridge task hands to an SDK object. Time moves
 * only inside idle on the main looper, so delayed ad callbacks fire only when a test idles.
 */
package com.melrivel.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private MainActivity activity;
    private NativeBridge bridge;

    @Before public void startScreen() throws Exception {
        // AdManager lives as long as the process; each test starts with the SDK not initialized.
        Field initialized = AdManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted during creation before the bridge is read.
        idle(0);
        // The bridge is the object MainActivity injected into the WebView under NativeBridge.NAME.
        bridge = (NativeBridge) shadowOf(activity.web).getJavascriptInterface(NativeBridge.NAME);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String lastScript() {
        return shadowOf(activity.web).getLastEvaluatedJavascript();
    }

    @Test public void consentMovesFromUnansweredThroughTheBridge() {
        assertTrue(AdManager.INSTANCE.adsOpen()); // the opening time has passed on the wall clock
        assertEquals("unanswered", bridge.adConsentState());
        assertFalse(bridge.hasAds());
        bridge.setAdConsent(false);
        idle(0);
        assertEquals("declined", bridge.adConsentState());
        assertFalse(bridge.hasAds());
        bridge.setAdConsent(true);
        idle(0);
        assertEquals("agreed", bridge.adConsentState());
        assertTrue(bridge.hasAds());
    }

    @Test public void rewardedVideoEndsInThePageCallback() {
        // Before consent the SDK is not initialized, so the page callback gets false with a
        // not-ready message.
        bridge.showRewardAd("onReward");
        assertTrue(lastScript(), lastScript().contains("fn(false, \"广告SDK未就绪\", \"\")"));

        bridge.setAdConsent(true);
        idle(0);
        bridge.setAdUserId("u1");
        bridge.showRewardAd("onReward");
        // A second request while the first is loading is answered at once with a still-loading
        // message.
        bridge.showRewardAd("onReward");
        assertTrue(lastScript().contains("fn(false, \"激励视频正在加载中，请稍候\", \"\")"));
        idle(6_000);
        // After 6 simulated seconds the reward resolves with a token made of the user id, a colon
        // and digits.
        assertTrue(lastScript(), lastScript().matches("(?s).*fn\\(true, \"\", \"u1:\\d+\"\\).*"));
        bridge.showRewardAd("onReward"); // settled: a new one may start
        idle(6_000);
        assertTrue(lastScript().contains("fn(true, \"\", \"u1:"));
    }

    @Test public void interstitialEndsInThePageCallback() {
        bridge.setAdConsent(true);
        idle(0);
        bridge.showInterstitialAd("app.ads.done");
        idle(4_000);
        // Interstitials report success with an empty message and token, and the script names the
        // page function passed in.
        assertTrue(lastScript().contains("fn(true, \"\", \"\")"));
        assertTrue(lastScript().contains("\"app.ads.done\""));
    }

    @Test public void splashDismissesOnceEvenPastItsTimeout() {
        AdManager.INSTANCE.recordConsent(activity.getApplication(), true);
        FrameLayout container = new FrameLayout(activity);
        activity.swipe.addView(container);
        List<String> dismissed = new ArrayList<>();
        AdManager.INSTANCE.showSplash(activity, container, () -> {
            dismissed.add("dismissed");
            return Unit.INSTANCE;
        });
        // At 1 s the ad shows and is not yet dismissed; at 11 s in total the dismiss callback has
        // run exactly once and the container is detached.
        idle(1_000);
        assertTrue(dismissed.isEmpty());
        assertEquals(1, container.getChildCount()); // the ad shows
        idle(10_000);
        assertEquals(1, dismissed.size());
        assertNull(container.getParent());
    }

    @Test public void rewardSessionSettlesOnce() {
        List<RewardSession.Settlement> settled = new ArrayList<>();
        int[] finished = {0};
        RewardSession session = new RewardSession(s -> {
            settled.add(s);
            return Unit.INSTANCE;
        }, () -> {
            finished[0]++;
            return Unit.INSTANCE;
        });
        // A reward followed by a failure and a close settles as verified with t1 only, and the
        // finish callback runs once.
        session.onReward("t1");
        session.fail("late");
        session.onClosedOrTimeout();
        assertEquals(List.of(new RewardSession.Settlement.Verified("t1")), settled);
        assertEquals(1, finished[0]);

        settled.clear();
        session = new RewardSession(s -> {
            settled.add(s);
            return Unit.INSTANCE;
        }, () -> Unit.INSTANCE);
        // A close before any reward settles as not completed, and a later reward is ignored.
        session.onClosedOrTimeout();
        session.onReward("t2");
        assertEquals(List.of(RewardSession.Settlement.NotCompleted.INSTANCE), settled);
    }

    @Test public void bridgeTaskHandsItsFlagToTheAdSdk() throws Exception {
        com.beizi.fusion.g_2 sdk = new com.beizi.fusion.g_2();
        // Runs the task directly on the test thread; reflection reads back the flag each task was
        // given.
        new BridgeTask(sdk, true).run();
        assertEquals(true, reflect.Reflection.readField(sdk, Boolean.class, "flag"));
        new BridgeTask(sdk, false).run();
        assertEquals(false, reflect.Reflection.readField(sdk, Boolean.class, "flag"));
    }
}
