/*
 * Wraps the StarLink ad SDK in one object that allows splash, rewarded-video and interstitial ads
 * only when three conditions hold: the SDK is initialised, consent is stored as agreed, and the
 * wall clock is at or past ADS_START_MS. Consent is kept in a private SharedPreferences file and
 * mirrored in a volatile field. At startup initIfConsented reads it, and after a prompt
 * recordConsent writes it; each calls init only once ads are open. Each show method checks isReady
 * first and sends SDK exceptions to its own callbacks. Splash and reward timeouts run on a shared
 * main-thread handler, while the reward and interstitial flows each hold a loading flag that
 * rejects a second request until a terminal callback clears it.
 */
package com.melrivel.shell

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import com.juyi.starlink.StarLinkInterstitial
import com.juyi.starlink.StarLinkReward
import com.juyi.starlink.StarLinkSdk
import com.juyi.starlink.StarLinkSplash
import com.juyi.starlink.AdRewardVerify
import com.juyi.starlink.domain.StarLinkError
import com.juyi.starlink.enums.ConsentStatus
import com.juyi.starlink.listener.StarLinkSdkInterstitialListener
import com.juyi.starlink.listener.StarLinkSdkRewardListener
import com.juyi.starlink.listener.StarLinkSdkSplashListener
import com.juyi.starlink.req.InterstitialStarLinkRequest
import com.juyi.starlink.req.RewardStarLinkRequest
import com.juyi.starlink.req.SplashStarLinkRequest

/**
 * 集中管理所有广告逻辑，包括 SDK 初始化、开屏、激励视频、插屏。
 *
 * 广告仅在用户同意且广告已开放后才启用。
 */
object AdManager {
    private const val TAG = "AdManager"
    /**
     * CONSENT_PREFS names the preferences file and CONSENT_KEY the boolean inside it;
     * consentAnswered treats an absent key as "never asked", so removing the key brings back the
     * unanswered state.
     */
    private const val CONSENT_PREFS = "melrivel_ads"
    private const val CONSENT_KEY = "agreed"

    /**
     * These ids are passed to the SDK as they stand: APP_ID to initialize, and each of the others
     * as the placement id of its request.
     */
    const val APP_ID = "YOUR_APP_ID"
    const val SPLASH_ID = "YOUR_SPLASH_ID"
    const val REWARD_ID = "YOUR_REWARD_ID"
    const val INTERSTITIAL_ID = "YOUR_INTERSTITIAL_ID"

    /** 广告开放时间（毫秒时间戳）；此时刻之前不展示广告。 */
    const val ADS_START_MS = 1791756000000L

    /**
     * Evaluated on every call, so it can turn true while the process runs; in this object init is
     * attempted only by recordConsent and initIfConsented, and only while this is already true, so
     * isReady stays false after the gate opens until one of them runs again.
     */
    fun adsOpen(): Boolean = System.currentTimeMillis() >= ADS_START_MS

    // 状态可能跨线程访问，均为 @Volatile。
    @Volatile private var initialized = false
    /**
     * In-memory copy of the stored consent; it is false after a process start until
     * initIfConsented or setAgreed runs.
     */
    @Volatile private var agreed = false
    /**
     * Both loading flags are set on the caller's thread before work is posted to the UI thread, so
     * a second call made before the post runs is already rejected.
     */
    @Volatile private var isRewardLoading = false
    @Volatile private var isInterstitialLoading = false
    /**
     * Only one splash is tracked at a time; a second showSplash overwrites these two fields and
     * leaves the first one's timer and ad out of reach of destroySplash.
     */
    @Volatile private var currentSplashTimeout: Runnable? = null
    @Volatile private var currentSplashAd: StarLinkSplash? = null
    /**
     * Read once per reward request as the SDK user id; null falls back to "user_default".
     */
    @Volatile var adUserId: String? = null

    // 激励视频看门狗：加载或播放超时仍未到终态时强制结清会话，释放 isRewardLoading。
    private const val REWARD_LOAD_TIMEOUT_MS = 20_000L
    /**
     * The load limit runs from the request to the start of playback, and the play limit from the
     * start of playback to close.
     */
    private const val REWARD_PLAY_TIMEOUT_MS = 180_000L
    /**
     * One slot serves both phases, so arming the play watchdog replaces the load watchdog.
     */
    @Volatile private var rewardWatchdog: Runnable? = null
    /**
     * Bound to the main looper, so timeout runnables run on the UI thread whatever thread armed
     * them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * It disarms first, so at most one watchdog is pending. The runnable clears the slot before
     * calling onTimeout, so a disarm reached from inside onTimeout has nothing left to remove.
     */
    private fun armRewardWatchdog(delayMs: Long, onTimeout: () -> Unit) {
        disarmRewardWatchdog()
        val runnable = Runnable {
            rewardWatchdog = null
            onTimeout()
        }
        rewardWatchdog = runnable
        mainHandler.postDelayed(runnable, delayMs)
    }

    private fun disarmRewardWatchdog() {
        rewardWatchdog?.let { mainHandler.removeCallbacks(it) }
        rewardWatchdog = null
    }

    /**
     * 初始化广告 SDK，重复调用无效。
     */
    fun init(app: Application) {
        // No locking, so two threads calling at the same moment can both get past this check.
        if (initialized) return

        try {
            val sdk = StarLinkSdk.getInstance()
            sdk.setAdultContentEnabled(false)
            sdk.setDebugEnabled(false)
            sdk.setPersonalizedAdvertisingEnabled(true)

            sdk.initialize(app, APP_ID)
            sdk.setGDPRStatus(ConsentStatus.ACCEPT)

            // Set only after every SDK call above returns; if any of them throws, this stays false
            // and the next init call tries again.
            initialized = true
            Log.i(TAG, "StarLinkSdk initialized successfully for appId=$APP_ID")
        } catch (e: Throwable) {
            Log.e(TAG, "StarLinkSdk initialization failed", e)
        }
    }

    /** SDK 已初始化且用户已同意且广告已开放。 */
    fun isReady(): Boolean = initialized && agreed && adsOpen()

    /** 记录用户同意状态。 */
    fun setAgreed(app: Application, agreed: Boolean) {
        // apply writes to disk asynchronously, but the field is updated right after, so isReady
        // sees the new value at once.
        app.getSharedPreferences(CONSENT_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(CONSENT_KEY, agreed)
            .apply()
        this.agreed = agreed
    }

    /** 记录授权状态并按需立即初始化广告。 */
    fun recordConsent(app: Application, agreed: Boolean) {
        setAgreed(app, agreed)
        // Declining does not undo an earlier init; isReady still returns false because agreed is
        // false.
        if (agreed && adsOpen()) {
            init(app)
        }
    }

    /** 用户是否已做过同意/拒绝选择（区分"尚未询问"和"拒绝"）。 */
    fun consentAnswered(app: Application): Boolean =
        app.getSharedPreferences(CONSENT_PREFS, Context.MODE_PRIVATE).contains(CONSENT_KEY)

    /**
     * 三态：未询问 / 已授权 / 已拒绝；广告未开放时返回 "closed"。
     */
    fun consentState(app: Application): String = when {
        // The order of these checks matters: before the open time every caller sees "closed",
        // whatever answer is stored. The false default on the "agreed" line is never used, because
        // the key was just found to exist.
        !adsOpen() -> "closed"
        !consentAnswered(app) -> "unanswered"
        app.getSharedPreferences(CONSENT_PREFS, Context.MODE_PRIVATE).getBoolean(CONSENT_KEY, false) -> "agreed"
        else -> "declined"
    }

    /** 启动时读取存储的授权状态，已同意且广告已开放时初始化广告。 */
    fun initIfConsented(app: Application) {
        // Overwrites the field on every start; a missing key reads as false, the same as declined.
        agreed = app.getSharedPreferences(CONSENT_PREFS, Context.MODE_PRIVATE)
            .getBoolean(CONSENT_KEY, false)
        if (agreed && adsOpen()) {
            init(app)
        }
    }

    /**
     * 展示开屏广告。自动处理超时——加载超过 5 秒自动关闭。
     *
     * @param activity  所属的宿主 Activity。
     * @param container 用于嵌入开屏视图的 ViewGroup。
     * @param onDismiss 开屏关闭（关闭、加载失败、超时）时在主线程被调用。
     */
    fun showSplash(
        activity: Activity,
        container: ViewGroup,
        onDismiss: () -> Unit,
    ) {
        // This early exit calls onDismiss synchronously on the caller's thread, while every other
        // path reaches it through runOnUiThread.
        if (!isReady()) {
            onDismiss()
            return
        }

        // The local function and every listener callback share this flag, so onDismiss runs at
        // most once even if the timeout, a load failure, a close and an exception all fire.
        var dismissed = false

        // The cleanup runs before the UI post, so the timer is cancelled and the ad destroyed even
        // if the activity never processes the posted block.
        fun dismissOnce() {
            if (!dismissed) {
                dismissed = true
                currentSplashTimeout?.let { mainHandler.removeCallbacks(it) }
                currentSplashTimeout = null
                currentSplashAd?.destroy()
                currentSplashAd = null
                // 始终在主线程上移除容器并通知调用者
                activity.runOnUiThread {
                    (container.parent as? ViewGroup)?.removeView(container)
                    onDismiss()
                }
            }
        }

        // 超时保护：5 秒后强制关闭
        val timeoutRunnable = Runnable {
            Log.w(TAG, "Splash ad load timed out after 5s, auto dismissing")
            dismissOnce()
        }
        // Kept in the shared field so that destroySplash and the present callback can cancel it.
        currentSplashTimeout = timeoutRunnable
        // The 5-second timer starts before the request is built. Example: a load taking 6 s with
        // no present callback is dismissed by the timer at 5 s, and a later close does nothing
        // because dismissed is already true.
        mainHandler.postDelayed(timeoutRunnable, 5_000L)

        try {
            val listener = object : StarLinkSdkSplashListener {
                override fun onSplashAdFailToLoad(error: StarLinkError?, posId: String?) {
                    Log.w(TAG, "Splash ad failed to load: ${error?.msg}")
                    dismissOnce()
                }

                override fun onSplashAdSuccessPresent() {
                    Log.i(TAG, "Splash ad presented successfully")
                    // Once the ad is presented, the timer no longer applies; from then on only a
                    // close, a load failure or an exception dismisses it.
                    currentSplashTimeout?.let { mainHandler.removeCallbacks(it) }
                    currentSplashTimeout = null
                }

                override fun onSplashAdSuccessLoad(posId: String?) {
                    Log.i(TAG, "Splash ad loaded: $posId")
                }

                override fun onSplashClosed() {
                    Log.i(TAG, "Splash ad closed by user or finished")
                    dismissOnce()
                }

                override fun onSplashAdClicked() {
                    Log.i(TAG, "Splash ad clicked")
                }
            }

            val request = SplashStarLinkRequest(SPLASH_ID, null, null)
            val splash = StarLinkSplash(activity, request, listener)
            // Assigned before loadAndShow, so a failure reported during that call still destroys
            // this instance in dismissOnce.
            currentSplashAd = splash
            splash.loadAndShow(container)
        } catch (e: Throwable) {
            Log.e(TAG, "showSplash error", e)
            dismissOnce()
        }
    }

    /**
     * 展示激励视频。
     *
     * @param activity          当前 Activity。
     * @param onRewardVerified  广告完成且奖励已验证时调用（参数：true, transId）。
     *                          未完成（用户提前关闭）时调用（参数：false, null）。
     * @param onError           广告尚未就绪或加载、播放出错时调用，携带错误消息。
     */
    fun showRewardVideo(
        activity: Activity,
        onRewardVerified: (Boolean, String?) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Captured once, so changing adUserId during a session does not affect the request or the
        // show parameters.
        val userId = adUserId ?: "user_default"

        // 未就绪（未初始化、未同意或广告未开放）时直接报错返回
        if (!isReady()) {
            onError("广告SDK未就绪")
            return
        }

        if (isRewardLoading) {
            onError("激励视频正在加载中，请稍候")
            return
        }
        isRewardLoading = true

        activity.runOnUiThread {
            // Declared before the session, so the onFinished lambda destroys whichever ad was
            // created; it is still null if the constructor threw.
            var rewardAd: StarLinkReward? = null
            // The settlement is mapped onto the caller's callbacks: Verified gives (true,
            // transId), NotCompleted gives (false, null), and Failed goes to onError. onFinished
            // cancels the watchdog, releases the loading flag and destroys the ad.
            val session = RewardSession(
                onSettled = { result ->
                    when (result) {
                        is RewardSession.Settlement.Verified -> onRewardVerified(true, result.transId)
                        RewardSession.Settlement.NotCompleted -> onRewardVerified(false, null)
                        is RewardSession.Settlement.Failed -> onError(result.msg)
                    }
                },
                onFinished = {
                    disarmRewardWatchdog()
                    isRewardLoading = false
                    rewardAd?.destroy()
                },
            )
            try {
                val listener = object : StarLinkSdkRewardListener {
                    override fun onVideoAdLoadSuccess(posId: String?) {
                        Log.i(TAG, "Reward ad loaded")
                        // 过期保护：看门狗已关闭当前会话后，晚到的加载回调安静释放。
                        if (session.isSettled()) {
                            rewardAd?.destroy()
                            return
                        }
                        val ad = rewardAd
                        if (ad != null && ad.isReady()) {
                            val params = HashMap<String, Any>()
                            params["userId"] = userId
                            // sId is the current millisecond time, so each show gets a new value.
                            params["sId"] = System.currentTimeMillis()
                            rewardAd?.show(params)
                        } else {
                            // A load success without a ready ad counts as a failure and ends the
                            // session.
                            session.fail("广告尚未准备就绪")
                        }
                    }

                    override fun onVideoAdLoadError(error: StarLinkError?, posId: String?) {
                        val msg = error?.msg ?: "广告加载失败"
                        Log.w(TAG, "Reward ad load error: $msg")
                        session.fail(msg)
                    }

                    override fun onVideoAdPlayStart() {
                        Log.i(TAG, "Reward ad started")
                        // Skipping settled sessions stops a watchdog from being armed again after
                        // the session has ended.
                        if (session.isSettled()) return
                        // 播放期超时看门狗：SDK 播放中卡住时兜底结清会话。
                        armRewardWatchdog(REWARD_PLAY_TIMEOUT_MS) {
                            Log.w(TAG, "Reward play timed out, closing")
                            session.onClosedOrTimeout()
                        }
                    }

                    override fun onVideoAdPlayError(error: StarLinkError?, posId: String?) {
                        val msg = error?.msg ?: "广告播放失败"
                        Log.w(TAG, "Reward ad play error: $msg")
                        session.fail(msg)
                    }

                    override fun onVideoAdPlayEnd() {
                        Log.i(TAG, "Reward ad ended")
                    }

                    override fun onVideoAdClicked() {
                        Log.i(TAG, "Reward ad clicked")
                    }

                    override fun onVideoRewarded(transId: String?, type: AdRewardVerify?) {
                        Log.i(TAG, "Reward verified! transId=$transId")
                        // The transId goes to the session, and the session decides what is
                        // delivered when it settles.
                        session.onReward(transId)
                    }

                    override fun onVideoAdClosed() {
                        Log.i(TAG, "Reward ad closed")
                        // A user close and the play timeout both take this same route.
                        session.onClosedOrTimeout()
                    }
                }

                val extras = HashMap<String, Any>()
                val request = RewardStarLinkRequest(REWARD_ID, userId, extras)
                val ad = StarLinkReward(activity, request, listener)
                rewardAd = ad

                // 加载看门狗：超过预期时长还没到任何终态 → 强制结清释放
                armRewardWatchdog(REWARD_LOAD_TIMEOUT_MS) {
                    Log.w(TAG, "Reward load timed out")
                    session.fail("广告加载超时，请稍后再试")
                }
                ad.loadRewardAd()
            } catch (e: Throwable) {
                Log.e(TAG, "showRewardVideo error", e)
                // Any exception while building or loading settles the session as a failure, with
                // the exception message or a fixed fallback text.
                session.fail(e.message ?: "激励视频异常")
            }
        }
    }

    /**
     * 展示插屏广告。
     *
     * @param activity  当前 Activity。
     * @param onClosed  广告关闭时调用。
     * @param onError   SDK 未就绪、正在加载或加载/播放出错时调用。
     */
    fun showInterstitial(
        activity: Activity,
        onClosed: () -> Unit,
        onError: (String) -> Unit,
    ) {
        if (!isReady()) {
            onError("广告SDK未就绪")
            return
        }

        if (isInterstitialLoading) {
            onError("插屏广告正在加载中")
            return
        }
        isInterstitialLoading = true

        // No watchdog guards this flow: isInterstitialLoading is cleared only by the not-ready,
        // load-error, play-error and close branches and by the catch, so after a successful show
        // it stays set until the ad closes or fails to play.
        activity.runOnUiThread {
            try {
                var interstitial: StarLinkInterstitial? = null

                val listener = object : StarLinkSdkInterstitialListener {
                    override fun onInterstitialAdLoadSuccess(posId: String?) {
                        Log.i(TAG, "Interstitial loaded")
                        // The ad is shown only if the SDK reports it ready. Otherwise the loading
                        // flag is released, an error is reported and the ad is destroyed.
                        if (interstitial?.isAdReady() == true) {
                            // In this branch the flag stays set; the close or play-error callback
                            // releases it.
                            interstitial?.show(null)
                        } else {
                            isInterstitialLoading = false
                            onError("插屏广告未就绪")
                            // The flag is released and the caller notified before the ad is
                            // destroyed, and the load-error, play-error and close branches follow
                            // the same order.
                            interstitial?.destroy()
                        }
                    }

                    override fun onInterstitialAdLoadError(error: StarLinkError?, posId: String?) {
                        val msg = error?.msg ?: "插屏加载失败"
                        Log.w(TAG, "Interstitial load error: $msg")
                        isInterstitialLoading = false
                        onError(msg)
                        interstitial?.destroy()
                    }

                    override fun onInterstitialAdPlayStart() {
                        // no-op
                    }

                    override fun onInterstitialAdPlayEnd() {
                        // no-op
                    }

                    override fun onInterstitialAdPlayError(error: StarLinkError?, posId: String?) {
                        val msg = error?.msg ?: "插屏播放失败"
                        Log.w(TAG, "Interstitial play error: $msg")
                        isInterstitialLoading = false
                        onError(msg)
                        interstitial?.destroy()
                    }

                    override fun onInterstitialAdClicked() {
                        // no-op
                    }

                    override fun onInterstitialAdClosed() {
                        Log.i(TAG, "Interstitial closed")
                        isInterstitialLoading = false
                        onClosed()
                        interstitial?.destroy()
                    }
                }

                val request = InterstitialStarLinkRequest(INTERSTITIAL_ID, null, null)
                // The listener reads this var when a callback fires, so it must be assigned before
                // loading starts.
                interstitial = StarLinkInterstitial(activity, request, listener)

                interstitial?.loadInterstitialAd()
            } catch (e: Throwable) {
                Log.e(TAG, "showInterstitial error", e)
                // An exception here clears the flag directly, because no listener callback will
                // follow.
                isInterstitialLoading = false
                onError(e.message ?: "插屏异常")
            }
        }
    }

    /**
     * 取消开屏超时并销毁当前开屏广告。
     */
    fun destroySplash() {
        // Unlike dismissOnce, this neither removes the container nor calls onDismiss. A splash
        // listener callback that arrives later still runs its own showSplash call's dismissOnce.
        currentSplashTimeout?.let { mainHandler.removeCallbacks(it) }
        currentSplashTimeout = null
        currentSplashAd?.destroy()
        currentSplashAd = null
    }
}
