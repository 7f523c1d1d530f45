/*
 * Uses Robolectric to check that ShellCrash, once installed, posts JSON crash reports to the
 * server named by the melrivel.crash.url system property, which here is a MockWebServer. The test
 * covers both an uncaught exception and a manual report() call. Each report is read back through
 * takeReport in the order it was sent.
 */
package com.melrivel.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellCrashTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Captured when the test object is built, before install replaces the handler, so restore()
     * can put it back and later tests in the same JVM do not run ShellCrash's handler.
     */
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After public void restore() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(before);
        System.clearProperty("melrivel.crash.url");
        server.shutdown();
    }

    /**
     * takeRequest returns null after 5 seconds if no request came, so a report that was never sent
     * fails at getMethod instead of hanging.
     */
    private JSONObject takeReport() throws Exception {
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("/api/client-err", request.getPath());
        assertEquals("application/json", request.getHeader("Content-Type"));
        return new JSONObject(request.getBody().readUtf8());
    }

    @Test public void uncaughtExceptionAndReportPostTheirJson() throws Exception {
        server.start();
        // The base URL ends in /app/, yet takeReport expects /api/client-err, so the report path
        // is expected from the server root and not appended to this base.
        System.setProperty("melrivel.crash.url", server.url("/app/").toString());
        List<Throwable> previous = new ArrayList<>();
        // Records which handler was the default before install, so the test can check that
        // ShellCrash still calls it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        ShellCrash.INSTANCE.install(RuntimeEnvironment.getApplication());

        // The message becomes "shell-crash: java.lang.IllegalStateException: " (46 characters)
        // plus 400 x's, which is 446 characters, so the 280 asserted below shows it was cut.
        IllegalStateException crash = new IllegalStateException("x".repeat(400));
        // Calls the installed handler directly instead of letting a thread die from the exception.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        JSONObject report = takeReport();
        assertEquals("1.4.8", report.getString("v"));
        assertEquals(280, report.getString("msg").length());
        assertTrue(report.getString("msg").startsWith("shell-crash: java.lang.IllegalStateException: xxx"));
        assertEquals(1200, report.getString("stack").length());
        assertEquals("shell", report.getString("url"));
        assertSame(crash, previous.get(0)); // the previous handler still runs

        // A manual report keeps its message and stack exactly as given, with no prefix.
        ShellCrash.INSTANCE.report("bridge failed", "at page.js:1");
        report = takeReport();
        assertEquals("bridge failed", report.getString("msg"));
        assertEquals("at page.js:1", report.getString("stack"));
    }
}
