/*
 * Process start-up installs multidex and crash handling, sets up a NativeBridge channel and
 * consent-gated ads, then warms the shared WebView engine.
 */
package com.melrivel.shell;

import android.app.Application;

import androidx.multidex.MultiDex;
import androidx.work.Configuration;

public final class MelrivelShellApp extends Application implements Configuration.Provider {
    @Override public void onCreate() {
        super.onCreate();
        // Multidex is installed first so that classes held in secondary dex files can be loaded by
        // the calls that follow.
        MultiDex.install(this);
        ShellCrash.INSTANCE.install(this);
        NativeBridge.Companion.ensureChannel(this);
        AdManager.INSTANCE.initIfConsented(this);
        // 预热 WebView 引擎，成功后提前加载起始页
        if (ShellWebView.INSTANCE.preheat(this)) {
            // Preloading runs only when preheat created or found an engine.
            ShellWebView.INSTANCE.preloadStart(BuildConfig.START_URL);
        }
    }

    /** WorkManager starts on demand from here, as no library manifest is merged. */
    @Override public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
