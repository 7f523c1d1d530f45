package com.melrivel.shell;

/** The swipe refreshes that ActivityTask kinds 0-2 post: each stops the spinner and keeps pull-to-refresh on. */
final class MainActivity$configureSwipe$3 {
    private MainActivity$configureSwipe$3() {}

    static void refreshSwipeAfterOfflinePage(MainActivity owner) { refreshSwipe(owner); }

    static void refreshSwipeAfterHashChange(MainActivity owner) { refreshSwipe(owner); }

    static void refreshSwipeAfterSwipeSetting(MainActivity owner) { refreshSwipe(owner); }

    private static void refreshSwipe(MainActivity owner) {
        owner.swipe.setRefreshing(false);
        owner.swipe.setEnabled(true);
    }
}
