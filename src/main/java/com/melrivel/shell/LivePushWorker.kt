/*
 * Polls a push endpoint in the background and posts one notification per returned event, with an
 * avatar bitmap for each. enable() checks the token's format, stores it in private preferences and
 * schedules a unique 15-minute periodic job that needs a network; disable() cancels that job and
 * removes the token. Each run of doWork() reads the stored token, builds the poll URL, and for
 * each event loads an avatar (circle-cropped download or a lettered circle) before handing it to
 * NativeBridge.showNotification. Success means wait for the next period; retry is returned only
 * when something throws.
 */
package com.melrivel.shell

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

// Live push: periodically polls the server and shows a notification for each event,
// even with the app closed.
//
// doWork() polls GET /api/push/poll?token=<token>:
//   - No events array → return success()
//   - Non-success response → return success() (don't retry)
//   - Network or parse error → ListenableWorker.Result.retry()
//   - Posts a notification for each event
// Cadence: 15 min.

class LivePushWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): ListenableWorker.Result {
        val ctx = applicationContext

        // Skip when no token is stored
        val token = prefs(ctx).getString(KEY_TOKEN, null)
            ?: return ListenableWorker.Result.success()
        // A missing or blank token still returns success, so the periodic job keeps running and
        // does nothing until a token is stored again.
        if (token.isBlank())
            return ListenableWorker.Result.success()

        // Skip if notifications disabled
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled())
            return ListenableWorker.Result.success()

        return try {
            val baseUrl = System.getProperty("melrivel.push.url", "https://api.example/app/")
            val parsedUri = Uri.parse(baseUrl)
            val scheme = parsedUri.scheme ?: "https"
            // Without a host no request is made, and the run ends as success rather than retry.
            val host = parsedUri.host ?: return ListenableWorker.Result.success()
            val port = if (parsedUri.port > 0) ":${parsedUri.port}" else ""
            val apiBase = "$scheme://$host$port"

            // GET /api/push/poll?token=<token>
            val pollUrl = "$apiBase/api/push/poll?token=$token"
            val http = OkHttpClient.Builder()
                .callTimeout(15, TimeUnit.SECONDS)
                .build()

            // use closes the response. The returns inside this inline lambda return from doWork
            // itself.
            http.newCall(Request.Builder().url(pollUrl).build()).execute().use { resp ->
                if (!resp.isSuccessful)
                    return ListenableWorker.Result.success() // non-success response: don't retry

                val body = resp.body?.string() ?: return ListenableWorker.Result.success()
                // Malformed JSON throws here and lands in the catch below as retry.
                val json = JSONObject(body)
                // optJSONArray yields null when "events" is missing or isn't an array.
                val events = json.optJSONArray("events")
                    ?: return ListenableWorker.Result.success()

                Log.i("LivePush", "poll ok events=${events.length()}")

                // For each event, build and post notification
                val avatarHttp = OkHttpClient.Builder()
                    .callTimeout(8, TimeUnit.SECONDS)
                    .build()

                // Events are handled in order. An element that isn't an object makes getJSONObject
                // throw, which turns the whole run into retry after any earlier notifications have
                // already been posted.
                for (i in 0 until events.length()) {
                    val ev = events.getJSONObject(i)
                    // These defaults apply when a key is absent. A "#/chat" route is used when
                    // none is given.
                    val title = ev.optString("title", "半梦")
                    val alert = ev.optString("alert", "")
                    val route = ev.optString("route", "#/chat")
                    val avatarPath = ev.optString("avatar", "")

                    // Load avatar as Bitmap synchronously (blocking in worker is fine)
                    val avatarBitmap = loadAvatar(apiBase, avatarPath, title, avatarHttp)

                    // Post notification with avatar
                    NativeBridge.showNotification(ctx, title, alert, route, avatarBitmap)
                }
                ListenableWorker.Result.success()
            }
        } catch (e: Throwable) {
            // Network error or parse error: retry
            ListenableWorker.Result.retry()
        }
    }

    companion object {
        const val PREFS = "melrivel-shell"
        const val KEY_TOKEN = "live_token"
        const val WORK_NAME = "melrivel-live-push"

        fun prefs(ctx: Context): SharedPreferences =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // Enable live push: save token to prefs + enqueue periodic worker
        fun enable(ctx: Context, token: String) {
            // Accepts only exactly 64 lowercase hex characters. Any other token returns silently,
            // with nothing stored or scheduled.
            val tokenPattern = Pattern.compile("^[a-f0-9]{64}$")
            if (!tokenPattern.matcher(token).matches()) return // invalid token
            prefs(ctx).edit().putString(KEY_TOKEN, token).apply()

            val req = PeriodicWorkRequest.Builder(
                LivePushWorker::class.java,
                15, TimeUnit.MINUTES
            ).setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            ).build()

            // KEEP leaves an already scheduled job and its timing as they are. The token written
            // above is still replaced, so the next run polls with the new one.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                req
            )
        }

        // Disable live push: cancel worker + clear token
        fun disable(ctx: Context) {
            // The cancel is guarded so the token is removed even if WorkManager throws.
            try { WorkManager.getInstance(ctx).cancelUniqueWork(WORK_NAME) } catch (_: Throwable) {}
            prefs(ctx).edit().remove(KEY_TOKEN).apply()
        }

        /**
         * Returns a circle-cropped download when that works, otherwise a lettered circle. It gives
         * null only if drawing the letter icon throws.
         */
        fun loadAvatar(api: String, avatarPath: String, title: String, client: OkHttpClient): Bitmap? {
            // Try fetching avatar from /uploads/ path
            if (avatarPath.startsWith("/uploads/")) {
                try {
                    val avatarUrl = api + avatarPath
                    client.newCall(Request.Builder().url(avatarUrl).build()).execute().use { aresp ->
                        if (aresp.isSuccessful) {
                            val bytes = aresp.body?.bytes()
                            if (bytes != null && bytes.isNotEmpty()) {
                                // decodeByteArray returns null for bytes it can't decode, and that
                                // case also falls back to the letter icon.
                                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                if (bmp != null) {
                                    // Crop to circle
                                    return circleCrop(bmp)
                                }
                            }
                        }
                    }
                } catch (_: Throwable) {
                    // Avatar fetch failed, fall through to letter icon
                }
            }

            // Fallback: colored circle with the first character
            // This is null only when drawing the letter icon itself failed.
            return try { letterIcon(title) } catch (_: Throwable) { null }
        }

        private fun circleCrop(bmp: Bitmap): Bitmap {
            // Centre crop to a square. For a 300×200 image, size is 200, x is 50 and y is 0.
            val size = minOf(bmp.width, bmp.height)
            val x = (bmp.width - size) / 2
            val y = (bmp.height - size) / 2
            val square = Bitmap.createBitmap(bmp, x, y, size, size)

            val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            val radius = size / 2f
            // The circle is drawn first as the destination mask.
            canvas.drawCircle(radius, radius, radius, paint)

            // SRC_IN keeps the square's pixels only where the circle was drawn and leaves the
            // corners transparent.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(square, 0f, 0f, paint)
            return output
        }

        private fun letterIcon(title: String): Bitmap {
            val size = 192
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)

            // Muted background colors
            val colors = longArrayOf(
                0xFF7D9BB3,
                0xFF9BB394,
                0xFFC2A488,
                0xFFB48FA9,
                0xFF8FA8C8,
                0xFFA8B8A0
            )

            val titleTrimmed = title.trim()
            val firstChar = if (titleTrimmed.isEmpty()) '\u68A6' else titleTrimmed[0]
            // The background colour depends only on the first character. For 'A' (code 65), 65 % 6
            // = 5, which picks the last entry.
            val colorIndex = (firstChar.code and 0x7FFFFFFF) % colors.size

            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // The values are ARGB longs, and toInt keeps their low 32 bits as the packed colour.
            paint.color = colors[colorIndex].toInt()
            val radius = size / 2f
            canvas.drawCircle(radius, radius, radius, paint)

            paint.color = 0xFFFFFFFF.toInt()
            paint.textSize = 96f
            paint.textAlign = Paint.Align.CENTER
            val fm = paint.fontMetrics
            // ascent is negative. Shifting the baseline by half of ascent plus descent centres the
            // glyph vertically at the circle's middle.
            val baseline = radius - (fm.ascent + fm.descent) / 2f
            canvas.drawText(firstChar.toString(), radius, baseline, paint)

            return bmp
        }
    }
}
