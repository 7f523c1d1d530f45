package com.melrivel.shell;

/** Runnable that dispatches to MainActivity's swipe and retry callbacks by kind. */
public final class ActivityTask implements Runnable {
    /**
     * Each kind maps to one fixed callback.
     */
    public final int kind; // 0 = refreshSwipeAfterOfflinePage, 1 = refreshSwipeAfterHashChange, 2 = refreshSwipeAfterSwipeSetting, otherwise retryOnNetworkAvailable
    public final MainActivity owner;
    public ActivityTask(MainActivity owner, int kind) { this.owner = owner; this.kind = kind; }
    @Override public void run() {
        switch (kind) {
            case 0: MainActivity.refreshSwipeAfterOfflinePage(owner); break;
            case 1: MainActivity.refreshSwipeAfterHashChange(owner); break;
            case 2: MainActivity.refreshSwipeAfterSwipeSetting(owner); break;
            // Any kind other than 0, 1 or 2 falls through to the network retry.
            default: MainActivity.retryOnNetworkAvailable(owner);
        }
    }
}
