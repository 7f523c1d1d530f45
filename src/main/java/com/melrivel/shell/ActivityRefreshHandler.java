/*
 * Serves as both a swipe-refresh listener and an activity-result callback, forwarding each event
 * with its stored owner to a static MainActivity method; kind only changes how results are routed.
 */
package com.melrivel.shell;

/** Dispatches activity results and swipe refreshes to MainActivity by kind. */
public final class ActivityRefreshHandler implements androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener,
        androidx.activity.result.ActivityResultCallback {
    public final int kind; // results: 0 = onFileChooserResult, otherwise onMicPermissionResult; refresh always reloadStartPage
    public final MainActivity owner;
    public ActivityRefreshHandler(MainActivity owner, int kind) { this.owner = owner; this.kind = kind; }
    @Override public void onRefresh() { MainActivity.reloadStartPage(owner); }
    @Override public void onActivityResult(Object result) {
        switch (kind) {
            case 0: MainActivity.onFileChooserResult(owner, (androidx.activity.result.ActivityResult) result); break;
            // The unchecked casts require kind 0 to be registered for a contract yielding an
            // ActivityResult, and any other kind for one yielding a Boolean; otherwise a
            // ClassCastException is thrown.
            default: MainActivity.onMicPermissionResult(owner, (Boolean) result);
        }
    }
}
