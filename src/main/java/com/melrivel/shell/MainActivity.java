/*
 * Places a shared WebView, taken from ShellWebView, inside a pull-to-refresh layout with a splash
 * frame stacked above it, and exposes native features to the page through a JavaScript bridge. A
 * main-frame load error swaps in an inline offline page and sets a shared failure flag, which a
 * default-network callback reads to reload the start page when the network returns. File picks and
 * microphone requests from the page wait in single-slot fields until the matching result launcher
 * answers. The static helpers that take the activity as owner are what the launchers, posted tasks
 * and dialog listeners call back into.
 */
package com.melrivel.shell;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.net.URI;
import java.util.Arrays;

import kotlin.Unit;

/** The launcher: the shared WebView on the start page, inside pull-to-refresh, under the splash ad. */
public final class MainActivity extends ComponentActivity {
    /**
     * Loaded with no base URL, so its started URL does not begin with http; it tells the user to
     * pull to refresh or wait for the automatic retry.
     */
    private static final String OFFLINE_PAGE =
            "<html><body><h3>网络不可用</h3><p>下拉刷新，或等待网络恢复后自动重试。</p></body></html>";

    SwipeRefreshLayout swipe;
    /**
     * Reassigned when the renderer dies, so callers must read this field each time rather than
     * keep an earlier reference.
     */
    WebView web;
    /**
     * At most one pending file pick: a newer request answers the older one with null before taking
     * its place.
     */
    private ValueCallback<Uri[]> fileCallback;
    private PermissionRequest micRequest;
    private ActivityResultLauncher<Intent> fileChooser;
    private ActivityResultLauncher<String> micPermission;
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both launchers are registered here because the Activity Result API requires registration
        // before the activity reaches STARTED.
        fileChooser = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityRefreshHandler(this, 0));
        micPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                new ActivityRefreshHandler(this, 1));

        FrameLayout root = new FrameLayout(this);
        swipe = new SwipeRefreshLayout(this);
        web = ShellWebView.INSTANCE.obtain(this);
        // Binding on every creation replaces the clients and bridge an earlier screen attached, so
        // callbacks reach this activity.
        bindWebView(web);
        // The shared engine may still sit in an earlier screen's layout.
        if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
        swipe.addView(web);
        root.addView(swipe);
        // Added after the swipe layout, so this frame draws above the page.
        FrameLayout splash = new FrameLayout(this);
        root.addView(splash);
        setContentView(root);

        configureSwipe();
        registerAutoRetry();
        // The preheated engine may already show the start page.
        if (web.getUrl() == null) web.loadUrl(BuildConfig.START_URL);
        // Runs after the start-page load, so a notification route, when present, is the URL that
        // ends up loaded.
        openRoute(getIntent());
        AdManager.INSTANCE.showSplash(this, splash, () -> {
            askAdConsent();
            return Unit.INSTANCE;
        });
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openRoute(intent);
    }

    @Override protected void onDestroy() {
        if (networkCallback != null) getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        AdManager.INSTANCE.destroySplash();
        // The test shows the engine is left with no parent and paused, ready for the next screen.
        ShellWebView.INSTANCE.detach();
        super.onDestroy();
    }

    /** A notification's route, resolved against the start page. */
    private void openRoute(Intent intent) {
        String route = intent == null ? null : intent.getStringExtra(NativeBridge.EXTRA_ROUTE);
        if (route == null || route.isEmpty()) return;
        // A fragment-only route such as #/chat keeps the start page's path and sets only the
        // fragment, while /inbox replaces the path on the same host; a route with characters a URI
        // cannot hold makes URI.create throw IllegalArgumentException.
        web.loadUrl(URI.create(BuildConfig.START_URL).resolve(route).toString());
    }

    private void bindWebView(WebView view) {
        view.addJavascriptInterface(new NativeBridge(this), NativeBridge.NAME);
        view.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView v, String url, android.graphics.Bitmap favicon) {
                // The offline page is not a load of the portal, so it leaves the flag set.
                if (url != null && url.startsWith("http")) ShellWebView.INSTANCE.setLastLoadFailed(false);
            }

            @Override public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
                // Subresource failures such as images are ignored; only the page itself switches
                // to the offline page.
                if (!request.isForMainFrame()) return;
                ShellWebView.INSTANCE.setLastLoadFailed(true);
                v.loadDataWithBaseURL(null, OFFLINE_PAGE, "text/html", "utf-8", null);
                // Posted on the swipe view so it runs on the main thread after this callback
                // returns.
                swipe.post(new ActivityTask(MainActivity.this, 0));
            }

            @Override public void doUpdateVisitedHistory(WebView v, String url, boolean isReload) {
                swipe.post(new ActivityTask(MainActivity.this, 1));
            }

            @Override public boolean onRenderProcessGone(WebView v, android.webkit.RenderProcessGoneDetail detail) {
                // Returning true tells the WebView the crash was handled, which keeps the process
                // alive; the dead view is not reused, so a fresh engine is obtained, rebound, put
                // under the swipe layout and sent to the start page.
                web = ShellWebView.INSTANCE.recreate(MainActivity.this);
                bindWebView(web);
                swipe.addView(web);
                web.loadUrl(BuildConfig.START_URL);
                return true;
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Answering the earlier callback with null leaves no previous request waiting;
                // returning true commits the activity to answering this one later.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                fileChooser.launch(params.createIntent());
                return true;
            }

            @Override public void onPermissionRequest(PermissionRequest request) {
                // A request naming audio among other resources goes on, but only audio is granted
                // later; a request without audio, such as camera only, is denied without asking
                // the user.
                if (!Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    request.deny();
                    return;
                }
                micRequest = request;
                micPermission.launch(Manifest.permission.RECORD_AUDIO);
            }
        });
    }

    private void configureSwipe() {
        swipe.setOnRefreshListener(new ActivityRefreshHandler(this, 0));
        // View.post queues the task until the view is attached, then runs it on the main thread.
        swipe.post(new ActivityTask(this, 2));
    }

    private void registerAutoRetry() {
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                // onAvailable runs on a ConnectivityManager thread, so the retry is posted to the
                // main thread where the WebView may be used.
                swipe.post(new ActivityTask(MainActivity.this, 3));
            }
        };
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);
    }

    private void askAdConsent() {
        // Asks only while no answer is stored; the stored states the tests see are unanswered,
        // declined and agreed.
        if (!"unanswered".equals(AdManager.INSTANCE.consentState(getApplication()))) return;
        new AlertDialog.Builder(this)
                .setMessage("是否同意展示广告？")
                .setPositiveButton("同意", new DialogClickListener(this, 0))
                .setNegativeButton("拒绝", new DialogClickListener(this, 1))
                .show();
    }

    static void reloadStartPage(MainActivity owner) {
        owner.web.loadUrl(BuildConfig.START_URL);
    }

    static void refreshSwipeAfterOfflinePage(MainActivity owner) { refreshSwipe(owner); }

    static void refreshSwipeAfterHashChange(MainActivity owner) { refreshSwipe(owner); }

    static void refreshSwipeAfterSwipeSetting(MainActivity owner) { refreshSwipe(owner); }

    /** Stops the spinner and keeps pull-to-refresh on. */
    private static void refreshSwipe(MainActivity owner) {
        owner.swipe.setRefreshing(false);
        owner.swipe.setEnabled(true);
    }

    static void retryOnNetworkAvailable(MainActivity owner) {
        // onPageStarted clears the flag for any http page, so a network change does not replace a
        // page that started loading normally.
        if (ShellWebView.INSTANCE.getLastLoadFailed()) reloadStartPage(owner);
    }

    static void onFileChooserResult(MainActivity owner, ActivityResult result) {
        ValueCallback<Uri[]> callback = owner.fileCallback;
        // Cleared before answering, so each callback is answered at most once.
        owner.fileCallback = null;
        if (callback == null) return;
        // As the WebView's own FileChooserParams.parseResult does; the host here has no WebView provider.
        Intent data = result.getData();
        // RESULT_OK with a picked URI gives a one-element array; a cancel or an empty result gives
        // null.
        Uri picked = result.getResultCode() == RESULT_OK && data != null ? data.getData() : null;
        callback.onReceiveValue(picked == null ? null : new Uri[] {picked});
    }

    static void onMicPermissionResult(MainActivity owner, Boolean granted) {
        PermissionRequest request = owner.micRequest;
        owner.micRequest = null;
        if (request == null) return;
        // Only audio capture is granted, whatever else the page asked for.
        if (granted) request.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        else request.deny();
    }

    static void acceptAdConsent(MainActivity owner, DialogInterface dialog, int which) {
        AdManager.INSTANCE.recordConsent(owner.getApplication(), true);
    }

    static void declineAdConsent(MainActivity owner, DialogInterface dialog, int which) {
        AdManager.INSTANCE.recordConsent(owner.getApplication(), false);
    }

    void requestNotifPermission() {
        requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    void evalJs(String js) {
        // evaluateJavascript must run on the UI thread, while bridge methods run on a WebView
        // background thread; the null callback drops the script's result.
        runOnUiThread(() -> web.evaluateJavascript(js, null));
    }
}
