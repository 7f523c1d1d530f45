/*
 * Installs a process-wide uncaught-exception handler that posts a short crash summary to a remote
 * endpoint and then passes the exception on to whatever handler was installed before. It also
 * offers the same posting for errors the caller catches itself. Both paths run the network call on
 * a separate thread and wait only a bounded time, so a slow server holds up the caller by about
 * two or two and a half seconds at most. post builds the endpoint from a system property, sends a
 * truncated JSON body and swallows every failure.
 */
package com.melrivel.shell

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ShellCrash {
    fun install(context: Context) {
        // The earlier handler is captured before being replaced, so crashes still reach it after
        // reporting.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val reporter = Thread {
                    post(
                        msg = "shell-crash: ${throwable.javaClass.name}: ${throwable.message}",
                        stack = throwable.stackTraceToString(),
                    )
                }
                reporter.start()
                // If the post has not finished in time, the handler moves on while the reporter
                // thread may keep running.
                reporter.join(2_500)
            }
            // When no earlier handler existed, nothing else runs here after the report.
            previous?.uncaughtException(thread, throwable)
        }
    }

    fun report(msg: String, stack: String) {
        runCatching {
            val reporter = Thread { post(msg, stack) }
            reporter.start()
            reporter.join(2_000)
        }
    }

    private fun post(msg: String, stack: String) {
        runCatching {
            val baseUri = Uri.parse(System.getProperty("melrivel.crash.url", "https://crash-reports.example/app/"))
            // Only the scheme, host and any explicit port are kept, so the "/app/" path is dropped
            // and requests go to "/api/client-err" at the host root.
            val port = if (baseUri.port > 0) ":${baseUri.port}" else ""
            val originUrl = "${baseUri.scheme}://${baseUri.host ?: "crash-reports.example"}$port"
            val connection = (URL("$originUrl/api/client-err").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 2_000
                readTimeout = 2_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            val payload = JSONObject().apply {
                put("v", BuildConfig.VERSION_NAME)
                // Message and stack are cut to 280 and 1200 characters to keep the body small.
                put("msg", msg.take(280))
                put("stack", stack.take(1200))
                put("url", "shell")
            }
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode makes the connection send the request and wait for the status
            // line; the value itself is discarded.
            connection.responseCode
        }
    }
}
