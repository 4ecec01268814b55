/*
 * Fetches a JSON manifest over HTTPS and turns it into an AppUpdateInfo only if every required
 * field passes validation. Any network, HTTP or parse failure, or any invalid field, yields null
 * rather than an error. Each call starts its own coroutine and posts its single result back
 * through a Handler bound to the main Looper.
 */
package com.zendetor.app.util

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URL
import java.util.Locale
import javax.net.ssl.HttpsURLConnection

/**
 * Checks the SPV update manifest (../api/v1/app-update) for a newer released
 * version. Runs on a background thread and reports the result on the main
 * thread.
 */
object AppUpdateChecker {
    private const val MANIFEST_URL = "https://updates.example/api/v1/app-update"
    /**
     * Bound to the main Looper, so onResult runs on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun check(onResult: (AppUpdateInfo?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            // runCatching turns timeouts, connection errors, malformed JSON and HTTP error
            // responses, where HttpsURLConnection throws on inputStream, into null.
            val info = runCatching {
                val conn = (URL(MANIFEST_URL).openConnection() as HttpsURLConnection).apply {
                    // Each timeout is 8 seconds, so one check can wait up to about 16 seconds
                    // before failing.
                    connectTimeout = 8_000
                    readTimeout = 8_000
                    requestMethod = "GET"
                    setRequestProperty("Accept", "application/json")
                }
                try {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(body)
                    AppUpdateInfo(
                        versionCode = json.optInt("latestVersionCode", 0),
                        versionName = json.optString("latestVersionName", ""),
                        downloadUrl = json.optString("downloadUrl", ""),
                        sha256 = json.optString("sha256", "").lowercase(Locale.ROOT).takeIf { sha -> sha.matches(Regex("^[a-f0-9]{64}$")) } ?: "",
                        message = json.optString("message", "A newer version of SPV Services is available."),
                        forceUpdate = json.optBoolean("forceUpdate", false),
                    ).takeIf { it.versionCode > 0 && it.versionName.isNotBlank() && it.downloadUrl.startsWith("https://") && it.sha256.matches(Regex("^[a-f0-9]{64}$")) }
                } finally {
                    // Runs whether reading succeeds or throws, releasing the connection.
                    conn.disconnect()
                }
            }.getOrNull()

            // Called exactly once per check, with null on any failure.
            mainHandler.post { onResult(info) }
        }
    }
}
