/*
 * Connects a WebView page to native Android features through methods tagged for JavaScript. Ad
 * consent and ad display go to AdManager, live push goes to LivePushWorker, and ad results come
 * back to the page as generated scripts passed to activity.evalJs. Local notifications are built
 * by companion helpers that create the channel, check enablement and permission, and attach a
 * PendingIntent that reopens MainActivity with the route. File export keeps one open stream in
 * fields guarded by saveLock. Calls must come in the order begin, any number of chunks, then end
 * or abort.
 */
package com.melrivel.shell

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

import org.json.JSONObject

/**
 * Exposed to the WebView as:  window.MelrivelNative.notifyLocally("title", "body", "/route")
 */
class NativeBridge(private val activity: MainActivity) {

    /**
     * Always returns true, so the page can test whether the bridge object exists before calling
     * the other methods.
     */
    @JavascriptInterface
    fun available(): Boolean = true

    /** Current ad consent state. */
    @JavascriptInterface
    fun adConsentState(): String = AdManager.consentState(activity.application)

    /** Whether the ad manager is ready. */
    @JavascriptInterface
    fun hasAds(): Boolean = AdManager.isReady()

    /**
     * Persist the consent flag and, on agreement, initialize the ad SDK on the UI thread.
     */
    @JavascriptInterface
    fun setAdConsent(agreed: Boolean) {
        AdManager.setAgreed(activity.application, agreed)
        // Bridge methods run off the UI thread, so the SDK start is posted to the UI thread. The
        // consent flag is stored first, so the posted task sees the new value.
        activity.runOnUiThread(BridgeTask(agreed, this))
    }

    /**
     * Sync the logged-in user id to the ad manager (limited to 64 chars). null = logged out.
     */
    @JavascriptInterface
    fun setAdUserId(uid: String?) {
        val safe = uid?.take(64)
        AdManager.adUserId = safe
    }

    /** Enable live push with the given login token. */
    @JavascriptInterface
    fun enableLivePush(token: String) {
        LivePushWorker.enable(activity.applicationContext, token)
    }

    /** Disable live push. */
    @JavascriptInterface
    fun disableLivePush() {
        LivePushWorker.disable(activity.applicationContext)
    }

    @JavascriptInterface
    fun notificationsEnabled(): Boolean =
        NotificationManagerCompat.from(activity).areNotificationsEnabled()

    @JavascriptInterface
    fun requestPermission() {
        activity.runOnUiThread {
            // The POST_NOTIFICATIONS runtime permission exists only from API 33. On older versions
            // there is nothing to request, so the call does nothing.
            if (Build.VERSION.SDK_INT >= 33) { 
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                    activity.requestNotifPermission()
                }
            }
        }
    }

    @JavascriptInterface
    fun notifyLocally(title: String, body: String, route: String) {
        // Uses the application context, so the notification does not hold a reference to the
        // activity.
        showNotification(activity.applicationContext, title, body, route)
    }

    /** Always returns an empty token. */
    @JavascriptInterface
    fun getToken(): String {
    return ""
    }

    // ===== Rewarded-ad / interstitial callbacks (invokeJsCallback) =====
    @JavascriptInterface
    fun showRewardAd(callbackName: String) {
        AdManager.showRewardVideo(
            activity,
            { ok, msg ->
                invokeJsCallback(callbackName, ok, if (ok) "" else "", msg)
            },
            { errMsg ->
                invokeJsCallback(callbackName, false, errMsg)
            }
        )
    }

    @JavascriptInterface
    fun showInterstitialAd(callbackName: String?) {
        AdManager.showInterstitial(
            activity,
            {
                invokeJsCallback(callbackName, true, "")
            },
            { errMsg ->
                invokeJsCallback(callbackName, false, errMsg)
            }
        )
    }

    /**
     * Does nothing when callbackName is null or blank, so the page may skip the callback. The
     * callback receives three arguments: ok, type, and msg, with null msg sent as an empty string.
     */
    private fun invokeJsCallback(callbackName: String?, ok: Boolean, type: String, msg: String? = null) {
        if (callbackName.isNullOrBlank()) return
        // JSONObject.quote produces a JavaScript string literal with quotes and escapes, so page
        // text cannot break out of the generated script.
        val msgArg = JSONObject.quote(msg ?: "")
        // The script looks up window[name] first, then walks a dotted path. For example,
        // "app.ads.done" resolves window.app, then .ads, then .done, and stops at null. Any error
        // is logged to the console instead of thrown.
        val js = """
            (function() {
                try {
                    var name = ${JSONObject.quote(callbackName)};
                    var fn = window[name];
                    if (typeof fn !== 'function') {
                        fn = (function() {
                            try {
                                return name.split('.').reduce(function(o, k) {
                                    return o == null ? null : o[k];
                                }, window);
                            } catch(e) { return null; }
                        })();
                    }
                    if (typeof fn === 'function') {
                        fn($ok, ${JSONObject.quote(type)}, ${msgArg});
                    }
                } catch (e) {
                    console.error('Ad callback invocation failed', e);
                }
            })();
        """.trimIndent()
        activity.evalJs(js)
    }

    // ==================================================
    // ===== Chunked Blob save =====
    // The page calls fileSaveBegin(name, mime), then fileSaveChunk(base64) repeatedly, then fileSaveEnd().
    // fileSaveAbort drops an unfinished save. The file goes to the "Download" directory.
    // ==================================================
    private val saveLock = Any()
    private var saveUri: Uri? = null        // Q+ = MediaStore Downloads item
    private var saveFile: File? = null      // <Q = file under the app's external Download dir
    /**
     * Holds a value only between a successful begin and the following end or abort. Chunk and end
     * treat null as "no save open".
     */
    private var saveOut: OutputStream? = null
    private var saveShown: String = ""      // human-readable save location for the toast

    /** Sanitize the name, strip leading dots and limit it to 100 chars. */
    private fun cleanFileName(name: String): String {
        var s = name.replace(Regex(""), "_").trim().trimStart('.')
        s = s.take(100)
        return s.ifBlank { "melrivel-export" }
    }

    /**
     * The caller must hold saveLock. Each cleanup step has its own try, so a failing close still
     * lets the partial MediaStore item or file be deleted.
     */
    private fun abortSaveLocked() {
        try { saveOut?.close() } catch (_: Exception) {}
        saveOut = null
        try {
            saveUri?.let { activity.contentResolver.delete(it, null, null) }
        } catch (_: Exception) {}
        try { saveFile?.delete() } catch (_: Exception) {}
        saveUri = null
        saveFile = null
        saveShown = ""
    }

    @JavascriptInterface
    fun fileSaveAbort() {
        synchronized(saveLock) {
            abortSaveLocked()
        }
    }

    /** Open a save stream for name (MIME=mime). true = ready to receive chunks. */
    @JavascriptInterface
    fun fileSaveBegin(name: String, mime: String): Boolean {
        synchronized(saveLock) {
            // Only one save can be open at a time, so a new begin discards any partial output left
            // by an earlier unfinished save.
            abortSaveLocked() // clear any unfinished stream
            val fileName = cleanFileName(name)
            val mimeType = mime.ifBlank { "application/octet-stream" }
            return try {
                if (Build.VERSION.SDK_INT >= 29) {
                    // Q+: write to the public "Download" via MediaStore.
                    val values = ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                        put(MediaStore.Downloads.MIME_TYPE, mimeType)
                        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                        // IS_PENDING=1 hides the item from other apps until fileSaveEnd clears the
                        // flag. Partial downloads therefore never appear in Download.
                        put(MediaStore.Downloads.IS_PENDING, 1)
                    }
                    val uri = activity.contentResolver.insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, values
                    ) ?: return false
                    saveUri = uri
                    saveOut = activity.contentResolver.openOutputStream(uri)
                    saveShown = "「下载」文件夹：$fileName"
                } else {
                    // <Q: write into the app's external Download dir.
                    val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return false
                    dir.mkdirs()
                    val f = File(dir, fileName)
                    saveFile = f
                    saveOut = FileOutputStream(f)
                    saveShown = "${activity.packageName}/files/Download/$fileName"
                }
                // openOutputStream may return null. The inserted item then stays recorded in
                // saveUri until the next begin or abort deletes it.
                saveOut != null
            } catch (t: Throwable) {
                Log.w("FileSave", "begin failed: ${t.message}")
                abortSaveLocked()
                false
            }
        }
    }

    /** Append a base64 chunk. true = written. */
    @JavascriptInterface
    fun fileSaveChunk(b64: String): Boolean {
        synchronized(saveLock) {
            val out = saveOut ?: return false
            return try {
                // Each chunk is decoded on its own, so every chunk must be complete base64.
                // Slicing the data into multiples of 3 bytes keeps '=' padding out of all but the
                // last chunk; for example, 3000 bytes encode to 4000 characters with no padding.
                out.write(Base64.decode(b64, Base64.DEFAULT))
                true
            } catch (t: Throwable) {
                Log.w("FileSave", "chunk failed: ${t.message}")
                // A bad or failed chunk discards the whole save. Later chunks then return false,
                // and end returns an empty string.
                abortSaveLocked()
                false
            }
        }
    }

    /** Finish saving. Returns the human-readable save location; empty = failure. */
    @JavascriptInterface
    fun fileSaveEnd(): String {
        synchronized(saveLock) {
            // Returns an empty string when no save is open, for example after an abort or a failed
            // chunk.
            val out = saveOut ?: return ""
            return try {
                out.flush()
                out.close()
                saveOut = null
                val uri = saveUri
                if (uri != null) {
                    // make the entry visible in Download (clear IS_PENDING, finalize the Q+ MediaStore item)
                    val values = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
                    // Clearing IS_PENDING publishes the finished item. On API levels below 29
                    // saveUri is null, and the file is already in place once closed.
                    activity.contentResolver.update(uri, values, null, null)
                }
                val shown = saveShown
                saveUri = null
                saveFile = null
                saveShown = ""
                shown
            } catch (t: Throwable) {
                Log.w("FileSave", "end failed: ${t.message}")
                // On failure the partial item or file is deleted, so the page gets an empty string
                // and no half-written download remains.
                abortSaveLocked()
                ""
            }
        }
    }

    companion object {
        /**
         * Matches the JavaScript object name used in the class comment, window.MelrivelNative.
         */
        const val NAME = "MelrivelNative"
        const val CHANNEL_ID = "melrivel-general"
        const val EXTRA_ROUTE = "route"

        /** Runs on the UI thread through BridgeTask kind 0: on agreement, initializes the ad SDK. */
        @JvmStatic
        fun postSetAdConsent(agreed: Boolean, bridge: NativeBridge) {
            if (agreed) {
                // Only agreement starts the SDK. Refusal changes the stored flag alone and does
                // not shut anything down here.
                AdManager.initIfConsented(bridge.activity.application)
            }
        }

        fun ensureChannel(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Returns early if the channel already exists, so repeated calls before each
            // notification cost only one lookup.
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = ""
                }
            )
        }

        /**
         * Build the notification intent for a route.
         */
        fun routeIntent(context: Context, route: String?): Intent =
            Intent(context, MainActivity::class.java).apply {
                // SINGLE_TOP delivers the intent to an existing top MainActivity instead of
                // stacking another one. NEW_TASK allows starting it from a non-activity context.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra(EXTRA_ROUTE, route)
            }

        /**
         * runCatching is inline, so each early return leaves showNotification itself. Any
         * exception while building or posting is logged instead of reaching the caller.
         */
        fun showNotification(context: Context, title: String, body: String, route: String, largeIcon: Bitmap? = null) {
            runCatching {
                ensureChannel(context)
                val mgr = NotificationManagerCompat.from(context)
                if (!mgr.areNotificationsEnabled()) { android.util.Log.w("LivePush", "skip: notifications disabled"); return }
                if (Build.VERSION.SDK_INT >= 33) {
                    if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        android.util.Log.w("LivePush", "skip: permission denied"); return
                    }
                }
                // route.hashCode() is both the request code here and the notification id below. A
                // second notification for the same route replaces the first, and
                // FLAG_UPDATE_CURRENT refreshes its extras. Different routes appear side by side
                // unless their hashes collide.
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    route.hashCode(),
                    routeIntent(context, route),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // small icon: stable system resource; large icon: optional, may be null
                val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(title.take(64))
                    .setContentText(body.take(180))
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body.take(380)))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build()
                mgr.notify(route.hashCode(), notification)
                // Only the first 16 title characters are logged, which keeps log lines short.
                android.util.Log.i("LivePush", "posted title=${title.take(16)}")
            }.onFailure { android.util.Log.w("LivePush", "notify failed: ${it.message}") }
        }
    }
}
