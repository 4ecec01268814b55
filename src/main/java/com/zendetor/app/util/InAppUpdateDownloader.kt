/*
 * Downloads an app update APK through the system DownloadManager, shows its progress in a dialog,
 * checks the file's SHA-256 against the expected hash and then opens the package installer. start
 * checks the hash format, clears any earlier download, enqueues the request and saves the download
 * id and update details in private SharedPreferences. resumePendingUpdate reads those details back
 * after the activity or process restarts. A main-looper Handler polls the download, and when it
 * succeeds verifyThenInstall hashes the file on an IO coroutine before opening the installer on
 * the main thread. Errors clear the saved state and the file, and a failed enqueue or download
 * opens the URL in a browser instead.
 */
package com.zendetor.app.util

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds one activity's download session: the dialog views and poller live in memory, while the
 * download id and update details live in prefs so a later instance can continue.
 */
internal class InAppUpdateDownloader(
    private val activity: AppCompatActivity
) {
    private val downloads = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * One preferences file holds at most one pending download, and clearStoredDownload wipes it
     * completely.
     */
    private val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private var progressDialog: AlertDialog? = null
    private var progressBar: ProgressBar? = null
    private var progressText: TextView? = null
    /**
     * The only Runnable this instance posts to UPDATE_HANDLER; it is kept so it can be removed
     * before another is posted or when the UI stops.
     */
    private var poller: Runnable? = null
    /**
     * Stops a second hash check from starting while one runs, for example when the poller and
     * resumePendingUpdate both see a finished download.
     */
    private var checkingFile = false
    /**
     * Set by start or restored from prefs; the poller reads it on success, to verify, and on
     * failure, to get the browser URL.
     */
    private var updateInfo: AppUpdateInfo? = null

    fun start(update: AppUpdateInfo) {
        // A hash that is not exactly 64 hex characters is rejected before any state changes, so a
        // malformed value is never saved.
        if (!SHA_256.matches(update.sha256)) {
            showMessage("The update could not be verified. Please try again later.")
            return
        }

        updateInfo = update

        // Only the id key is removed here; the stored version code and name stay so the
        // clearStoredDownload call below can still find and delete the earlier APK.
        val previousId = prefs.getLong(KEY_DOWNLOAD_ID, NO_DOWNLOAD)
        if (previousId != NO_DOWNLOAD) {
            runCatching { downloads.remove(previousId) }
            prefs.edit().remove(KEY_DOWNLOAD_ID).apply()
        }
        // A second removal is tried if the system still reports the old id as pending, running or
        // paused.
        if (isDownloadActive(previousId)) {
            runCatching { downloads.remove(previousId) }
        }
        // Deletes the file named by the stored version, then clears every key, including the
        // installer-launched flag.
        clearStoredDownload(removeFile = true)

        val targetFile = updateFile(update)
        targetFile.parentFile?.mkdirs()
        // Removing any leftover file at the target path means the download lands at the exact path
        // that updateFile later hashes.
        if (targetFile.exists()) targetFile.delete()

        // Deletes APKs left over from other versions that follow the same naming pattern.
        cleanupOldUpdateFiles(keepFileName = targetFile.name)

        // The destination subpath "updates/<name>" under the app's external Downloads folder
        // matches the directory that updateFile builds.
        val request = DownloadManager.Request(Uri.parse(update.downloadUrl))
            .setTitle("SPV Services update")
            .setDescription("Downloading version ${update.versionName}")
            .setMimeType(APK_MIME_TYPE)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI or
                    DownloadManager.Request.NETWORK_MOBILE
            )
            .addRequestHeader("User-Agent", "SPV-App-Update/${update.versionName} (Android)")
            .addRequestHeader("Accept", "$APK_MIME_TYPE, */*")
            .setDestinationInExternalFilesDir(
                activity,
                Environment.DIRECTORY_DOWNLOADS,
                "$UPDATE_DIRECTORY/${targetFile.name}"
            )

        // If enqueue throws, nothing is saved and the user is sent to the browser instead.
        val id = try {
            downloads.enqueue(request)
        } catch (error: Exception) {
            Log.e(TAG, "enqueue failed", error)
            fallbackBrowserDownload(update.downloadUrl)
            return
        }

        // Persisted so resumePendingUpdate can rebuild the file path, expected hash and browser
        // fallback address after process death.
        prefs.edit()
            .putLong(KEY_DOWNLOAD_ID, id)
            .putString(KEY_DOWNLOAD_URL, update.downloadUrl)
            .putInt(KEY_VERSION_CODE, update.versionCode)
            .putString(KEY_VERSION_NAME, update.versionName)
            .putString(KEY_SHA_256, update.sha256.lowercase(Locale.US))
            .apply()

        // The dialog is created before polling starts so the first setProgress call has views to
        // update.
        showProgressDialog(id)
        watchDownload(id)
    }

    /**
     * Example: a stored code of 42 with 42 installed means the update is already in place, so the
     * state and file are removed. Missing prefs give a code of 0, which also just clears.
     */
    fun resumePendingUpdate() {
        val installedCode = installedVersionCode()
        val pendingCode = prefs.getInt(KEY_VERSION_CODE, 0)
        if (pendingCode <= installedCode) {
            clearStoredDownload(removeFile = true)
            return
        }

        val id = prefs.getLong(KEY_DOWNLOAD_ID, NO_DOWNLOAD)
        if (id == NO_DOWNLOAD) return
        val restoredInfo = restoreUpdateInfo()
        if (restoredInfo == null) {
            clearStoredDownload(removeFile = true)
            return
        }
        updateInfo = restoredInfo

        // After the installer has been opened, later resumes do nothing until the installed code
        // reaches the stored one, which clears everything in the check above.
        if (prefs.getBoolean(KEY_INSTALLER_LAUNCHED, false)) {
            // The installer was already opened for this download.
            return
        }

        // A null status, meaning no cursor or no row, falls into the else branch and clears the
        // state.
        when (downloadStatus(id)) {
            DownloadManager.STATUS_PENDING,
            DownloadManager.STATUS_RUNNING,
            DownloadManager.STATUS_PAUSED -> {
                showProgressDialog(id)
                watchDownload(id)
            }
            // The download finished while the app was away, so verification starts without a
            // dialog, and setProgress does nothing because its views are null.
            DownloadManager.STATUS_SUCCESSFUL -> verifyThenInstall(restoredInfo)
            else -> clearStoredDownload(removeFile = true)
        }
    }

    /**
     * Only the UI and polling stop here; the system download and the saved prefs remain, so
     * resumePendingUpdate can pick the session up again.
     */
    fun stopUiUpdates() {
        poller?.let(UPDATE_HANDLER::removeCallbacks)
        poller = null
        progressDialog?.dismiss()
        progressDialog = null
        progressBar = null
        progressText = null
    }

    private fun showProgressDialog(downloadId: Long) {
        if (activity.isFinishing || activity.isDestroyed) return
        // Repeated resumes while the dialog is showing do not stack a second dialog.
        if (progressDialog?.isShowing == true) return

        // Converts dp to pixels: a density of 2.0 gives 48 px of horizontal padding and 24 px of
        // vertical padding.
        val density = activity.resources.displayMetrics.density
        val horizontalPadding = (24 * density).toInt()
        val verticalPadding = (12 * density).toInt()

        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(horizontalPadding, horizontalPadding, horizontalPadding, 0)
        }

        val title = TextView(activity).apply {
            text = "Downloading update"
            textSize = 20f
            gravity = Gravity.START
        }

        val status = TextView(activity).apply {
            text = "Preparing secure download…"
            textSize = 14f
            setPadding(0, verticalPadding, 0, 0)
        }

        // Starts indeterminate with max 100 so setProgress can set a percentage directly.
        val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
            isIndeterminate = true
            setPadding(0, verticalPadding, 0, 0)
        }

        val wait = TextView(activity).apply {
            text = "Please keep SPV Services open until the download completes."
            textSize = 13f
            setPadding(0, verticalPadding, 0, 0)
        }

        content.addView(title)
        content.addView(status)
        content.addView(
            progress,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (8 * density).toInt()
            )
        )
        content.addView(wait)

        progressBar = progress
        progressText = status

        // Cancel removes the system download, stops polling and deletes the file and prefs. The
        // dialog cannot be cancelled, so Back cannot dismiss it while polling goes on.
        progressDialog = AlertDialog.Builder(activity)
            .setView(content)
            .setNegativeButton("Cancel") { _, _ ->
                downloads.remove(downloadId)
                stopUiUpdates()
                clearStoredDownload(removeFile = true)
            }
            .setCancelable(false)
            .create()
        progressDialog?.show()
    }

    /**
     * The Runnable posts itself again every POLL_INTERVAL_MS; each terminal status returns early,
     * which ends the loop.
     */
    private fun watchDownload(downloadId: Long) {
        poller?.let(UPDATE_HANDLER::removeCallbacks)
        val runnable = object : Runnable {
            override fun run() {
                val query = DownloadManager.Query().setFilterById(downloadId)
                // A return inside use leaves run without reaching postDelayed; a null cursor
                // reaches the elvis branch and ends the session with an error.
                downloads.query(query)?.use { cursor ->
                    if (!cursor.moveToFirst()) {
                        finishWithError(
                            "The update download could not be completed. Please try again later.",
                            "query returned no row"
                        )
                        return
                    }

                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    // The reason column is read only if present, and 0 is used otherwise.
                    val reason = if (cursor.columnCount > 0) {
                        val col = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                        if (col >= 0) cursor.getInt(col) else 0
                    } else 0
                    val bytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val totalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                    // A total of -1 means the size is unknown.
                    val total = if (totalIndex >= 0) cursor.getLong(totalIndex) else -1L
                    val uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI)
                    val resultUri = if (uriIndex >= 0) cursor.getString(uriIndex) ?: "" else ""

                    when (status) {
                        DownloadManager.STATUS_PENDING -> setProgress("Waiting for download…", null)
                        DownloadManager.STATUS_RUNNING -> {
                            // Long arithmetic avoids overflow on large files. Example: 3,000,000
                            // of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25%. A total of
                            // zero or less gives null, which keeps the bar indeterminate.
                            val percent = if (total > 0) ((bytes * 100L) / total).toInt().coerceIn(0, 100) else null
                            setProgress(
                                percent?.let { "Downloading update • $it%" } ?: "Downloading update…",
                                percent
                            )
                        }
                        DownloadManager.STATUS_PAUSED -> setProgress("Download is paused. Waiting to continue…", null)
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            val info = updateInfo
                            if (info != null) {
                                verifyThenInstall(info)
                            } else {
                                finishWithError(
                                    "The update download could not be completed. Please try again later.",
                                    "missing update info"
                                )
                            }
                            return
                        }
                        // Prefs and the partial file are cleared first; the URL still comes from
                        // the in-memory updateInfo.
                        DownloadManager.STATUS_FAILED -> {
                            Log.e(TAG, "Download failed: reason=$reason uri=$resultUri downloaded=$bytes total=$total")
                            stopUiUpdates()
                            clearStoredDownload(removeFile = true)
                            val retryUrl = updateInfo?.downloadUrl
                            if (retryUrl != null) {
                                activity.runOnUiThread {
                                    Toast.makeText(activity, "Opening browser for update…", Toast.LENGTH_SHORT).show()
                                    fallbackBrowserDownload(retryUrl)
                                }
                            }
                            return
                        }
                        else -> {
                            finishWithError(
                                "The update download could not be completed. Please try again later.",
                                "status $status reason $reason"
                            )
                            return
                        }
                    }
                } ?: return finishWithError(
                    "The update download could not be completed. Please try again later.",
                    "download manager unavailable"
                )
                // Reached only for pending, running and paused, so polling goes on for exactly
                // those states.
                UPDATE_HANDLER.postDelayed(this, POLL_INTERVAL_MS)
            }
        }
        poller = runnable
        UPDATE_HANDLER.post(runnable)
    }

    /**
     * Does nothing when no dialog was built, because both view fields are null.
     */
    private fun setProgress(message: String, percent: Int?) {
        progressText?.text = message
        progressBar?.isIndeterminate = percent == null
        if (percent != null) progressBar?.progress = percent
    }

    /**
     * Disables Cancel so the file cannot be removed while it is being hashed.
     */
    private fun verifyThenInstall(info: AppUpdateInfo) {
        if (checkingFile) return
        checkingFile = true
        poller?.let(UPDATE_HANDLER::removeCallbacks)
        poller = null
        setProgress("Verifying secure download…", null)
        progressDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = false

        // The coroutine scope is not tied to the activity, which is why the result is checked
        // against the activity's state before the UI is touched.
        CoroutineScope(Dispatchers.IO).launch {
            val file = updateFile(info)
            // A missing file counts as a mismatch. The comparison ignores case because start
            // accepts uppercase hashes and sha256 returns lowercase.
            val hashMatches = file.isFile && sha256(file).equals(info.sha256, ignoreCase = true)
            withContext(Dispatchers.Main) {
                // Reset before the activity check so a later resume can verify again.
                checkingFile = false
                if (activity.isFinishing || activity.isDestroyed) return@withContext
                if (!hashMatches) {
                    // Removes the system download by its saved id; finishWithError then deletes
                    // the file and clears prefs.
                    downloads.remove(prefs.getLong(KEY_DOWNLOAD_ID, NO_DOWNLOAD))
                    finishWithError("The update could not be verified. Please download it again.")
                    return@withContext
                }

                progressDialog?.dismiss()
                progressDialog = null
                openAndroidInstaller(file)
            }
        }
    }

    private fun openAndroidInstaller(file: File) {
        // Without the install-unknown-apps permission the user is sent to settings and the state
        // is kept, so a later resumePendingUpdate finds STATUS_SUCCESSFUL and verifies again.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            showMessage("Allow SPV Services to install updates, then return here to continue.")
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            )
            runCatching { activity.startActivity(intent) }
                .onFailure { showMessage("Android could not open the install permission screen.") }
            return
        }

        // The authority is the package name plus ".fileprovider"; if getUriForFile throws, the
        // session ends with an error.
        val uri = runCatching {
            FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        }.getOrElse {
            finishWithError("The update file could not be opened. Please download it again.")
            return
        }

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME_TYPE)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // The flag is written before launching so a resume sees it, and it is removed again if the
        // launch fails so the next resume can retry.
        runCatching {
            prefs.edit().putBoolean(KEY_INSTALLER_LAUNCHED, true).apply()
            activity.startActivity(intent)
        }.onFailure {
            prefs.edit().remove(KEY_INSTALLER_LAUNCHED).apply()
            showMessage("Android could not start the update installer. Please try again.")
        }
    }

    /**
     * Example: a reason of "query returned no row" is appended as "<message> (query returned no
     * row)". A null or blank reason leaves the message unchanged.
     */
    private fun finishWithError(message: String, reason: String? = null) {
        stopUiUpdates()
        clearStoredDownload(removeFile = true)
        val fullMessage = if (reason.isNullOrBlank()) message else "$message ($reason)"
        Log.e(TAG, "Update download error: $fullMessage")
        showMessage(fullMessage)
    }

    private fun showMessage(message: String) {
        if (!activity.isFinishing && !activity.isDestroyed) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * An unknown status counts as not active.
     */
    private fun isDownloadActive(downloadId: Long): Boolean =
        downloadStatus(downloadId)?.let {
            it == DownloadManager.STATUS_PENDING ||
                it == DownloadManager.STATUS_RUNNING ||
                it == DownloadManager.STATUS_PAUSED
        } == true

    /**
     * Returns null when the query gives no cursor or no matching row.
     */
    private fun downloadStatus(downloadId: Long): Int? =
        downloads.query(DownloadManager.Query().setFilterById(downloadId))?.use { cursor ->
            if (!cursor.moveToFirst()) null else cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
        }

    private fun installedVersionCode(): Long {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // longVersionCode is used from API 28; the int versionCode is used below that.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else {
            @Suppress("DEPRECATION") info.versionCode.toLong()
        }
    }

    /**
     * Returns null if the code is missing or the name or hash is blank or malformed. The URL may
     * come back empty, and the other fields get placeholders.
     */
    private fun restoreUpdateInfo(): AppUpdateInfo? {
        val code = prefs.getInt(KEY_VERSION_CODE, 0)
        val name = prefs.getString(KEY_VERSION_NAME, null)
        val sha = prefs.getString(KEY_SHA_256, null)
        // Only the fields needed to rebuild the file path, check the hash and fall back to the
        // browser are restored.
        return if (code <= 0 || name.isNullOrBlank() || sha.isNullOrBlank() || !SHA_256.matches(sha)) {
            null
        } else {
            AppUpdateInfo(code, name, prefs.getString(KEY_DOWNLOAD_URL, null).orEmpty(), sha, "", false)
        }
    }

    /**
     * Example: versionName "1.2 beta" with code 15 becomes "spv-services-v1.2_beta-15.apk",
     * because any character outside letters, digits, dot, underscore and hyphen turns into an
     * underscore.
     */
    private fun updateFile(info: AppUpdateInfo): File {
        val safeVersion = info.versionName.replace(Regex("[^0-9A-Za-z._-]"), "_")
        val directory = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), UPDATE_DIRECTORY)
        return File(directory, "spv-services-v$safeVersion-${info.versionCode}.apk")
    }

    private fun cleanupOldUpdateFiles(keepFileName: String) {
        val dir = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), UPDATE_DIRECTORY)
        // listFiles returns null if the directory does not exist yet, so nothing is deleted.
        dir.listFiles()?.forEach { file ->
            if (file.name != keepFileName && file.name.startsWith("spv-services-v") && file.name.endsWith(".apk")) {
                file.delete()
            }
        }
    }

    /**
     * The file path needs only the stored code and name, so placeholders fill the other
     * AppUpdateInfo fields.
     */
    private fun clearStoredDownload(removeFile: Boolean) {
        if (removeFile) {
            val code = prefs.getInt(KEY_VERSION_CODE, 0)
            val name = prefs.getString(KEY_VERSION_NAME, "").orEmpty()
            if (code > 0 && name.isNotBlank()) {
                val fileInfo = AppUpdateInfo(code, name, "", "", "", false)
                updateFile(fileInfo).delete()
            }
        }
        prefs.edit().clear().apply()
    }

    private fun fallbackBrowserDownload(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // NEW_TASK lets the browser start in its own task; if no activity can handle the URL,
            // a toast is shown instead.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "browser fallback failed", e)
            activity.runOnUiThread {
                Toast.makeText(activity, "Please visit downloads.example to download the latest APK.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Streams the file in 32 KiB chunks. Each byte is masked to 0–255 and printed as two lowercase
     * hex digits, for example -1 becomes "ff", giving 64 characters.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(32 * 1024)
            var read: Int
            while (input.read(buffer).also { read = it } > 0) {
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    companion object {
        private const val TAG = "SPVUpdate"
        private const val PREFS = "spv_update_download"
        private const val KEY_DOWNLOAD_ID = "download_id"
        private const val KEY_DOWNLOAD_URL = "download_url"
        private const val KEY_VERSION_CODE = "version_code"
        private const val KEY_VERSION_NAME = "version_name"
        private const val KEY_SHA_256 = "sha256"
        private const val KEY_INSTALLER_LAUNCHED = "installer_launched"
        /**
         * Marks that no download id is stored.
         */
        private const val NO_DOWNLOAD = -1L
        private const val UPDATE_DIRECTORY = "updates"
        private const val POLL_INTERVAL_MS = 500L
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        private val SHA_256 = Regex("^[a-fA-F0-9]{64}$")
        /**
         * Shared by all instances and bound to the main looper, so the poller runs on the UI
         * thread.
         */
        private val UPDATE_HANDLER = Handler(Looper.getMainLooper())
    }
}
