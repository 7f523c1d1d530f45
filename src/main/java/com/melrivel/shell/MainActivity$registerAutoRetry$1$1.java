package com.melrivel.shell;

/** The network-available retry that ActivityTask's default kind posts. */
final class MainActivity$registerAutoRetry$1$1 {
    private MainActivity$registerAutoRetry$1$1() {}

    static void retryOnNetworkAvailable(MainActivity owner) {
        if (ShellWebView.INSTANCE.getLastLoadFailed()) MainActivity.reloadStartPage(owner);
    }
}
