package com.melrivel.shell;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in Robolectric, its host here: MelrivelShellApp from the manifest, then MainActivity
 * up to resumed, and prints what the screen holds. Not a test (surefire's names skip it).
 */
@RunWith(RobolectricTestRunner.class)
public class ShellLauncher {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(ShellLauncher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.web);
        System.out.println("page: " + web.getLastLoadedUrl());
        System.out.println("window." + NativeBridge.NAME + ": " + web.getJavascriptInterface(NativeBridge.NAME).getClass().getName());
    }
}
