/*
 * Robolectric tests of MainActivity around the shared WebView: preloading at app start, layout and
 * engine hand-back, pull-to-refresh, notification routes, offline fallback and network retry, file
 * chooser and microphone results, the consent dialog and renderer crash recovery. WebView
 * callbacks are called directly on the shadowed view, and the small classes at the end supply the
 * request, chooser params and permission request those callbacks take. Posted tasks run only when
 * a test idles the main looper.
 */
package com.melrivel.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import reflect.Reflection;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The start page with the #/chat fragment, which is what resolving a #/chat route produces.
     */
    private static final String CHAT = "https://portal.example/app/#/chat";

    private static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idles the looper so tasks posted during creation, such as the swipe setup, have run.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private static String lastUrl(MainActivity activity) {
        return shadowOf(activity.web).getLastLoadedUrl();
    }

    @Test public void appStartMakesTheChannelAndPreloadsTheStartPage() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MelrivelShellApp);
        assertTrue(app.getSystemService(android.app.NotificationManager.class).getNotificationChannel(NativeBridge.CHANNEL_ID) != null);
        WebView engine = ShellWebView.INSTANCE.obtain(app);
        assertEquals(BuildConfig.START_URL, shadowOf(engine).getLastLoadedUrl());
        // The application creates and loads the shared engine before any screen starts, with a
        // suffix appended to its user agent.
        assertTrue(engine.getSettings().getUserAgentString().endsWith(" PortalHost/1.4.8"));
    }

    @Test public void startShowsStartPageInSwipeWithBridgeAndHandsTheEngineBack() {
        org.robolectric.android.controller.ActivityController<MainActivity> screen =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        assertEquals(BuildConfig.START_URL, lastUrl(activity));
        assertTrue(activity.web.getParent() instanceof SwipeRefreshLayout);
        assertTrue(shadowOf(activity.web).getJavascriptInterface(NativeBridge.NAME) instanceof NativeBridge);
        shadowOf(Looper.getMainLooper()).idle();
        // Checked after idling because the swipe setup is a posted task.
        assertTrue(activity.swipe.isEnabled());
        screen.destroy();
        // Destroying the screen detaches the shared engine and pauses it, leaving it for the next
        // screen.
        assertNull(activity.web.getParent());
        assertTrue(shadowOf(activity.web).wasOnPauseCalled());
    }

    @Test public void pullToRefreshReloadsStartPage() throws Exception {
        MainActivity activity = start(NativeBridge.Companion.routeIntent(RuntimeEnvironment.getApplication(), "#/chat"));
        assertEquals(CHAT, lastUrl(activity));
        activity.swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) Reflection.readField(
                activity.swipe, SwipeRefreshLayout.OnRefreshListener.class, "mListener")).onRefresh();
        assertEquals(BuildConfig.START_URL, lastUrl(activity));
        // The reload's history update posts the task that stops the spinner.
        activity.web.getWebViewClient().doUpdateVisitedHistory(activity.web, BuildConfig.START_URL, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.swipe.isRefreshing());
    }

    @Test public void tappedNotificationOpensItsRoute() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = start();
        new NativeBridge(activity).notifyLocally("Mia", "hello", "#/chat");
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // The notification's PendingIntent is unwrapped to the intent it would launch.
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(CHAT, lastUrl(start(tap)));
        activity.onNewIntent(NativeBridge.Companion.routeIntent(app, "/inbox"));
        // An absolute-path route replaces the start page's path on the same host.
        assertEquals("https://portal.example/inbox", lastUrl(activity));
    }

    @Test public void failedMainFrameShowsOfflinePageAndRetriesWhenNetworkReturns() {
        MainActivity activity = start(NativeBridge.Companion.routeIntent(RuntimeEnvironment.getApplication(), "#/chat"));
        // A subframe failure loads no offline page; the null error is never read by the handler.
        activity.web.getWebViewClient().onReceivedError(activity.web, new Request(false), null);
        assertNull(shadowOf(activity.web).getLastLoadDataWithBaseURL());
        activity.web.getWebViewClient().onReceivedError(activity.web, new Request(true), null);
        assertTrue(ShellWebView.INSTANCE.getLastLoadFailed());
        assertTrue(shadowOf(activity.web).getLastLoadDataWithBaseURL().data.contains("网络不可用"));
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Calls every registered callback as if a network appeared; with the flag set, the start
        // page is reloaded.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onAvailable(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BuildConfig.START_URL, lastUrl(activity));
    }

    @Test public void networkBackAfterGoodLoadDoesNotReload() {
        MainActivity activity = start(NativeBridge.Companion.routeIntent(RuntimeEnvironment.getApplication(), "#/chat"));
        // A normal page start clears the failure flag, so the network callback leaves the route in
        // place.
        activity.web.getWebViewClient().onPageStarted(activity.web, CHAT, null);
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onAvailable(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CHAT, lastUrl(activity));
    }

    @Test public void fileChooserResultAndCancelReachThePage() {
        MainActivity activity = start();
        List<Uri[]> received = new ArrayList<>();
        WebChromeClient chrome = shadowOf(activity.web).getWebChromeClient();
        Uri picked = Uri.parse("content://docs/1");

        // Returning true means the activity now owns the callback; the launched chooser is the
        // intent Params builds.
        assertTrue(chrome.onShowFileChooser(activity.web, received::add, new Params()));
        ShadowActivity.IntentForResult launched = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, launched.intent.getAction());
        // A picked URI comes back as a one-element array, and a cancel comes back as null.
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, received.get(0));

        chrome.onShowFileChooser(activity.web, received::add, new Params());
        launched = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_CANCELED, null);
        assertNull(received.get(1));
    }

    @Test public void microphoneRequestIsGrantedOrDenied() {
        MainActivity activity = start();
        WebChromeClient chrome = shadowOf(activity.web).getWebChromeClient();

        Mic granted = new Mic(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(granted);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The result goes back through the activity so the registered launcher receives it.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, granted.granted);

        Mic denied = new Mic(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(denied);
        asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(denied.denied);

        Mic camera = new Mic(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(camera);
        // A camera-only request is denied at once, with no permission prompt.
        assertTrue(camera.denied);
    }

    @Test public void consentDialogStoresEachAnswer() {
        Application app = RuntimeEnvironment.getApplication();
        start();
        // With no stored answer, the dialog appears once the splash completes.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("declined", AdManager.INSTANCE.consentState(app));
        // The same dialog's buttons are clicked in turn, and each click overwrites the stored
        // answer.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("agreed", AdManager.INSTANCE.consentState(app));
        assertTrue(AdManager.INSTANCE.isReady());
        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // answered: not asked again
    }

    @Test public void goneRendererRebuildsTheEngine() {
        MainActivity activity = start();
        WebView old = activity.web;
        // The old engine is destroyed, and the new one sits in the same swipe layout with the
        // bridge reinstalled and the start page loaded.
        assertTrue(old.getWebViewClient().onRenderProcessGone(old, null));
        assertNotSame(old, activity.web);
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertSame(activity.swipe, activity.web.getParent());
        assertEquals(BuildConfig.START_URL, lastUrl(activity));
        assertFalse(ShellWebView.INSTANCE.getRenderGone());
        assertTrue(shadowOf(activity.web).getJavascriptInterface(NativeBridge.NAME) instanceof NativeBridge);

        // With the mark set, the next obtain destroys the marked engine and builds a fresh one.
        ShellWebView.INSTANCE.markRenderGone(); // found by the next screen
        WebView marked = activity.web;
        MainActivity next = start();
        assertNotSame(marked, next.web);
        assertTrue(shadowOf(marked).wasDestroyCalled());
        assertEquals(BuildConfig.START_URL, lastUrl(next));
    }

    /** A page's request for a resource, as the WebView hands it over. */
    private static final class Request implements android.webkit.WebResourceRequest {
        private final boolean mainFrame;
        Request(boolean mainFrame) { this.mainFrame = mainFrame; }
        @Override public Uri getUrl() { return Uri.parse(CHAT); }
        @Override public boolean isForMainFrame() { return mainFrame; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
    }

    private static final class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * The activity launches exactly this intent, which the test checks for ACTION_GET_CONTENT.
         */
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }

    /**
     * Records what the activity grants or whether it denies, so tests can assert the answer.
     */
    private static final class Mic extends PermissionRequest {
        private final String resource;
        String[] granted;
        boolean denied;
        Mic(String resource) { this.resource = resource; }
        @Override public Uri getOrigin() { return Uri.parse(BuildConfig.START_URL); }
        @Override public String[] getResources() { return new String[] {resource}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }
}
