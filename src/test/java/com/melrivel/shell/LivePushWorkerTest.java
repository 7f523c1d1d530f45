/*
 * Robolectric tests of the live-push worker against a MockWebServer whose URL is passed through a
 * system property. They check that only a well-formed token stores itself and enqueues the unique
 * work, that a poll turns each event into a notification with a circle-cropped avatar or a letter
 * icon, and how each poll outcome maps to success or retry. Native graphics mode lets the tests
 * assert pixel colours on the drawn icons.
 */
package com.melrivel.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the icons are drawn for real
public class LivePushWorkerTest {
    /**
     * 64 hex characters: the 16-character block repeated four times.
     */
    private static final String TOKEN = "0123456789abcdef".repeat(4);

    private final MockWebServer server = new MockWebServer();
    private Application app;

    @Before public void pointAtServer() throws Exception {
        server.start();
        // Cleared again in stopServer so the property does not carry into other tests.
        System.setProperty("melrivel.push.url", server.url("/app/").toString());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After public void stopServer() throws Exception {
        System.clearProperty("melrivel.push.url");
        server.shutdown();
    }

    private ListenableWorker.Result doWork() {
        // The direct executor runs the work synchronously on the test thread.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        return new LivePushWorker(app, params).doWork();
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private Bitmap largeIcon(String title) {
        for (Notification n : posted()) {
            // Matches on the title extra, so each event's title must be unique within a test.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n.getLargeIcon().getBitmap();
        }
        throw new AssertionError("no notification titled " + title);
    }

    @Test public void enableSchedulesOnlyForAGoodTokenAndDisableForgetsIt() throws Exception {
        NativeBridge bridge = new NativeBridge(org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get());
        WorkManager wm = WorkManager.getInstance(app);
        bridge.enableLivePush("not-a-token");
        // A malformed token stores nothing and enqueues no work.
        assertNull(LivePushWorker.Companion.prefs(app).getString(LivePushWorker.KEY_TOKEN, null));
        assertTrue(wm.getWorkInfosForUniqueWork(LivePushWorker.WORK_NAME).get().isEmpty());

        bridge.enableLivePush(TOKEN);
        assertEquals(TOKEN, LivePushWorker.Companion.prefs(app).getString(LivePushWorker.KEY_TOKEN, null));
        List<WorkInfo> work = wm.getWorkInfosForUniqueWork(LivePushWorker.WORK_NAME).get();
        assertEquals(1, work.size());
        // A good token is stored and exactly one unique work item is enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        bridge.disableLivePush();
        assertNull(LivePushWorker.Companion.prefs(app).getString(LivePushWorker.KEY_TOKEN, null));
        // Disabling removes the token and cancels the same unique work.
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosForUniqueWork(LivePushWorker.WORK_NAME).get().get(0).getState());
    }

    @Test public void pollPostsOneNotificationPerEventWithItsAvatar() throws Exception {
        LivePushWorker.Companion.prefs(app).edit().putString(LivePushWorker.KEY_TOKEN, TOKEN).commit();
        server.enqueue(new MockResponse().setBody("{\"events\":["
                + "{\"title\":\"Mia\",\"alert\":\"hi\",\"route\":\"#/chat/1\",\"avatar\":\"/uploads/mia.png\"},"
                + "{\"title\":\"Bo\",\"alert\":\"yo\",\"route\":\"#/chat/2\",\"avatar\":\"https://elsewhere/bo.png\"}]}"));
        // A 300 by 200 solid red PNG, so the avatar must be cut to a square.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));

        assertEquals(ListenableWorker.Result.success(), doWork());
        // The poll carries the token as a query parameter, and the avatar fetch comes second.
        assertEquals("/api/push/poll?token=" + TOKEN, server.takeRequest().getPath());
        assertEquals("/uploads/mia.png", server.takeRequest().getPath());
        assertEquals(2, posted().size());
        // The notification scales its large icon down; the shape stays.
        Bitmap avatar = largeIcon("Mia");
        int half = avatar.getWidth() / 2;
        // A square icon with a red centre and a transparent corner shows the wide photo was
        // cropped to a circle.
        assertEquals(avatar.getWidth(), avatar.getHeight());
        assertEquals(Color.RED, avatar.getPixel(half, half));
        assertEquals(Color.TRANSPARENT, avatar.getPixel(0, 0)); // circle-cropped
        Bitmap letter = largeIcon("Bo");
        assertEquals(0xFF7D9BB3, letter.getPixel(letter.getWidth() / 2, letter.getHeight() / 12)); // 'B' (66 % 6 = 0) picks the first colour
        assertEquals(Color.TRANSPARENT, letter.getPixel(0, 0));
    }

    @Test public void pollOutcomes() {
        assertEquals(ListenableWorker.Result.success(), doWork()); // no token
        assertEquals(0, server.getRequestCount());

        LivePushWorker.Companion.prefs(app).edit().putString(LivePushWorker.KEY_TOKEN, TOKEN).commit();
        // A server error is reported as success, so it is not retried, while an unparseable body
        // asks for a retry; an empty object posts nothing.
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals(ListenableWorker.Result.success(), doWork());
        server.enqueue(new MockResponse().setBody("not json"));
        assertEquals(ListenableWorker.Result.retry(), doWork());
        server.enqueue(new MockResponse().setBody("{}"));
        assertEquals(ListenableWorker.Result.success(), doWork());
        assertTrue(posted().isEmpty());
    }
}
