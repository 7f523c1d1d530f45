/*
 * Robolectric tests of the page bridge on a live MainActivity: the ad user id, notification checks
 * and permission requests, then the chunked save into the Downloads collection through a shadow
 * content resolver. Each insert on that resolver yields the next numbered item, which fixes the
 * output stream each save writes to.
 */
package com.melrivel.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private MainActivity activity;
    private NativeBridge bridge;

    @Before public void startScreen() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        bridge = (NativeBridge) shadowOf(activity.web).getJavascriptInterface(NativeBridge.NAME);
    }

    @Test public void basics() {
        assertTrue(bridge.available());
        assertEquals("", bridge.getToken());
        // Ad user ids are cut to 64 characters, so 80 becomes 64, and null clears the stored id.
        bridge.setAdUserId("u".repeat(80));
        assertEquals("u".repeat(64), AdManager.INSTANCE.getAdUserId());
        bridge.setAdUserId(null);
        assertNull(AdManager.INSTANCE.getAdUserId());

        assertTrue(bridge.notificationsEnabled());
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(bridge.notificationsEnabled());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge.requestPermission();
        assertNull(shadowOf(activity).getLastRequestedPermission()); // already granted: not asked
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge.requestPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test public void chunkedSaveWritesToDownloadsAndAbortDropsIt() {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Each insert makes the next item: 1 is dropped, 2 is saved, 3 is aborted.
        Uri item = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        for (int i = 1; i <= 3; i++) {
            // Only item 2 gets a stream the test keeps, so only the completed save is read back.
            resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "" + i),
                    i == 2 ? written : new ByteArrayOutputStream());
        }

        assertFalse(bridge.fileSaveChunk("aGk=")); // nothing begun
        // Ending with nothing begun returns an empty string rather than a location.
        assertEquals("", bridge.fileSaveEnd());
        assertTrue(bridge.fileSaveBegin("report.txt", ""));
        // The new item is inserted as pending, and an empty MIME type falls back to
        // application/octet-stream.
        assertEquals(1, resolver.getInsertStatements().get(0).getContentValues().getAsInteger(MediaStore.Downloads.IS_PENDING).intValue());
        assertEquals("application/octet-stream", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Downloads.MIME_TYPE));
        assertTrue(bridge.fileSaveChunk("aGVsbG8g"));
        // Chunks are base64 decoded one at a time and appended, which the written-text check below
        // confirms for the second save.
        assertTrue(bridge.fileSaveChunk("d29ybGQ="));
        assertFalse(bridge.fileSaveChunk("a")); // not base64: the save is dropped
        // The failed chunk deletes the pending first item.
        assertEquals(item, resolver.getDeleteStatements().get(0).getUri());

        assertTrue(bridge.fileSaveBegin("report.txt", "text/plain"));
        assertTrue(bridge.fileSaveChunk("aGVsbG8g"));
        assertTrue(bridge.fileSaveChunk("d29ybGQ="));
        // A finished save returns a Downloads-folder label and sets the pending flag back to 0.
        assertTrue(bridge.fileSaveEnd().startsWith("「下载」文件夹："));
        assertEquals("hello world", written.toString());
        assertEquals(0, resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Downloads.IS_PENDING).intValue());

        assertTrue(bridge.fileSaveBegin("draft.txt", "text/plain"));
        // Aborting deletes the third item, making two deletes, and leaves nothing to end.
        bridge.fileSaveAbort();
        assertEquals(2, resolver.getDeleteStatements().size());
        assertEquals("", bridge.fileSaveEnd());
    }
}
