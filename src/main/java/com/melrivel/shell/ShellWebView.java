package com.melrivel.shell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Process-lifetime WebView engine singleton. A MutableContextWrapper lets it be
 * re-hosted under whichever Activity is currently on screen.
 */
public final class ShellWebView {

    public static final ShellWebView INSTANCE = new ShellWebView();

    /**
     * Volatile because the getters, setters and preloadStart read these without holding the lock.
     */
    private volatile WebView engine;          // process-lifetime singleton engine
    private volatile MutableContextWrapper wrapper; // current host context of the engine
    private volatile boolean lastLoadFailed;
    private volatile boolean renderGone;
    private Context appContext;

    private ShellWebView() {}

    /**
     * Returns the singleton engine, re-hosted under [activityContext].
     * An engine whose renderer was marked gone is destroyed and rebuilt first.
     */
    public synchronized WebView obtain(Context activityContext) {
        // A renderer marked gone is destroyed and rebuilt here. lastLoadFailed stays true because
        // the new engine has no page loaded.
        if (renderGone) {
            destroyLocked();
            renderGone = false;
            lastLoadFailed = true;
        }
        WebView local = engine;
        if (local == null) {
            // A fresh engine is hosted directly under the Activity context.
            MutableContextWrapper newWrapper = new MutableContextWrapper(activityContext);
            local = new WebView(newWrapper);
            applyCoreSettings(local);
            engine = local;
            wrapper = newWrapper;
            appContext = activityContext.getApplicationContext();
            return local;
        }
        // reuse: move it under the current Activity's context
        MutableContextWrapper w = wrapper;
        if (w != null) {
            // A reused engine now uses the current Activity as its context.
            w.setBaseContext(activityContext);
        }
        // Resumes an engine that detach() paused.
        local.onResume();
        return local;
    }

    /** Tear down and rebuild the engine (renderer crash recovery). */
    public synchronized WebView recreate(Context activityContext) {
        destroyLocked();
        renderGone = false;
        // Unlike the rebuild in obtain(), this clears lastLoadFailed.
        lastLoadFailed = false;
        MutableContextWrapper newWrapper = new MutableContextWrapper(activityContext);
        WebView local = new WebView(newWrapper);
        applyCoreSettings(local);
        engine = local;
        wrapper = newWrapper;
        appContext = activityContext.getApplicationContext();
        return local;
    }

    /**
     * 预热：建好单例 MutableContextWrapper(Application) + WebView。
     * 仅作底层准备，不挂 client、不预加载 URL。
     * 已存在则直接返回 true。创建失败返回 false，不崩进程（obtain() 会在引擎为空时补建）。
     */
    public synchronized boolean preheat(Context context) {
        // Idempotent: an existing engine is kept as is.
        if (engine != null) return true;
        try {
            Context app = context.getApplicationContext();
            MutableContextWrapper newWrapper = new MutableContextWrapper(app);
            // Core settings are not applied here; preloadStart applies them before loading.
            engine = new WebView(newWrapper);
            wrapper = newWrapper;
            appContext = app;
            return true;
        } catch (Throwable t) {
            // WebView 初始化失败不影响后续 obtain() 重建，吞掉即可，绝不因预热崩进程
            return false;
        }
    }

    /**
     * 用已预热的引擎提前加载 [url]；引擎不存在时什么也不做。
     * 不改动 renderGone / lastLoadFailed 标志。
     */
    public void preloadStart(String url) {
        // Not synchronized. engine is read once into a local, so the null check and the use refer
        // to the same WebView.
        WebView w = engine;
        if (w == null) return;
        try {
            applyCoreSettings(w);
            w.loadUrl(url);
        } catch (Throwable ignored) {
        }
    }

    /** Pause + detach from the current Activity's view tree without destroying. */
    public synchronized void detach() {
        WebView local = engine;
        if (local == null) return;
        try {
            local.onPause();
            // Empty clients replace the Activity-bound callbacks so the engine stops referencing
            // them.
            local.setWebViewClient(new WebViewClient() {});
            local.setWebChromeClient(new WebChromeClient() {});
            local.setDownloadListener(null);
            ViewParent parent = local.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(local);
            }
            // 退回 Application context, 防止持有 Activity 引用
            MutableContextWrapper w = wrapper;
            Context app = appContext;
            if (w != null && app != null) {
                w.setBaseContext(app);
            }
        } catch (Throwable ignored) {
        }
    }

    public boolean getRenderGone() { return renderGone; }

    /**
     * 标记渲染进程已死：此处仅置 flag，
     * 真正的 destroy() 由下次 obtain() 经 destroyLocked 执行。
     */
    public synchronized void markRenderGone() {
        // Only sets flags. destroy() runs on the next obtain() through destroyLocked.
        renderGone = true;
        lastLoadFailed = true;
    }

    public boolean getLastLoadFailed() { return lastLoadFailed; }
    public void setLastLoadFailed(boolean value) { lastLoadFailed = value; }
    /**
     * Unlike markRenderGone, this leaves lastLoadFailed unchanged.
     */
    public void setRenderGone(boolean value) { renderGone = value; }

    /**
     * Fields are cleared before teardown. Each step has its own try, so a failed removeView still
     * reaches destroy().
     */
    private synchronized void destroyLocked() {
        WebView local = engine;
        engine = null;
        wrapper = null;
        if (local != null) {
            try {
                ViewParent parent = local.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(local);
                }
            } catch (Throwable ignored) {
            }
            try {
                local.destroy();
            } catch (Throwable ignored) {
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void applyCoreSettings(WebView w) {
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Pages cannot read local files.
        s.setAllowFileAccess(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // replace any earlier shell marker in the user agent with the current one
        String ua = s.getUserAgentString();
        // Strips any earlier PortalHost token so repeated calls do not stack it. Example: "...
        // PortalHost/1.4.7" becomes "... PortalHost/1.4.8".
        s.setUserAgentString(
                ua.replaceAll("\\s*PortalHost/\\S+", "")
                        + " PortalHost/" + BuildConfig.VERSION_NAME);
        // keep the renderer at important priority, also while not visible
        w.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
    }
}
