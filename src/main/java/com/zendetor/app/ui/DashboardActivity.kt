/*
 * Runs the signed-in user's dashboard by starting several Firestore reads and live listeners, all
 * keyed on the current uid, along with an update check and a permission request. Two snapshot
 * listeners on the user document handle suspension and work out an active or monitoring state.
 * That state starts or stops the SMS listener foreground service and colors the status views. A
 * third listener on the user's transactions recomputes the counters and revenue totals. The
 * monitorServiceRequested flag keeps service starts and stops paired, and the update downloader is
 * created first in onCreate so the lifecycle callbacks can use it.
 */
package com.zendetor.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.zendetor.app.BuildConfig
import com.zendetor.app.R
import com.zendetor.app.service.SmsListenerService
import com.zendetor.app.util.ApiKeyManager
import com.zendetor.app.util.AppUpdateChecker
import com.zendetor.app.util.InAppUpdateDownloader
import com.zendetor.app.util.MerchantSyncClient
import java.util.Calendar

class DashboardActivity : BaseActivity() {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val docsUrl = "https://docs.example"
    private lateinit var updateDownloader: InAppUpdateDownloader
    /**
     * Records whether this activity instance has asked for the SMS service, so repeated snapshots
     * start it at most once and stop it only after a start; each new activity instance begins at
     * false.
     */
    private var monitorServiceRequested = false
    /**
     * A getter, so it is read again on every use and follows whoever is signed in at the moment of
     * the call, not at construction.
     */
    private val uid get() = auth.currentUser?.uid ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        updateDownloader = InAppUpdateDownloader(this)
        // The downloader is created before any other step so that the isInitialized guards in
        // onResume and onDestroy find it; resuming is repeated in onResume.
        updateDownloader.resumePendingUpdate()

        // Each of these starts its own asynchronous request or listener, so their callbacks arrive
        // in no fixed order and none may rely on another having run.
        requestPermissions()
        checkBanStatus()
        checkSubscriptionPrompt()
        loadStats()
        listenUserStatus()
        checkForAppUpdate()

        // Show the KYC dialog when the launching intent asks for it
        if (intent.getBooleanExtra("showKycPrompt", false)) {
            showKycPrompt()
        }

        // Each lookup is wrapped so that a view missing from the layout, or of another type, skips
        // only that binding instead of crashing onCreate.
        try { findViewById<LinearLayout>(R.id.btnNotifications).setOnClickListener { startActivity(Intent(this, AppNotificationsActivity::class.java)) } } catch (_: Exception) {}
        try { findViewById<LinearLayout>(R.id.btnViewDocs).setOnClickListener { val i = Intent(this, DocsWebViewActivity::class.java); i.putExtra("url", docsUrl); startActivity(i) } } catch (_: Exception) {}
        try { findViewById<TextView>(R.id.btnContactSupport).setOnClickListener { contactSupport() } } catch (_: Exception) {}
        try { findViewById<LinearLayout>(R.id.btnFullSummary).setOnClickListener { startActivity(Intent(this, TransactionHistoryActivity::class.java)) } } catch (_: Exception) {}

        // The bottom tabs go through navigateTab, which finishes the dashboard; the buttons above
        // leave it on the back stack.
        try { findViewById<LinearLayout>(R.id.navPayments).setOnClickListener { navigateTab(TransactionHistoryActivity::class.java) } } catch (_: Exception) {}
        try { findViewById<LinearLayout>(R.id.navAlerts).setOnClickListener { navigateTab(NotificationSettingsActivity::class.java) } } catch (_: Exception) {}
        try { findViewById<LinearLayout>(R.id.navAccount).setOnClickListener { navigateTab(ProfileActivity::class.java) } } catch (_: Exception) {}
    }

    override fun onResume() {
        super.onResume()
        if (::updateDownloader.isInitialized) {
            updateDownloader.resumePendingUpdate()
        }
    }

    override fun onDestroy() {
        if (::updateDownloader.isInitialized) {
            // The downloader's UI callbacks are stopped before the activity is torn down.
            updateDownloader.stopUiUpdates()
        }
        super.onDestroy()
    }

    /**
     * An update is offered only when its versionCode is above both the installed build and the
     * last version dismissed with Later. For example, with build 40 and 42 dismissed, a server
     * version 42 shows nothing and 43 shows the dialog.
     */
    private fun checkForAppUpdate() {
        val prefs = getSharedPreferences("spv_update", MODE_PRIVATE)
        AppUpdateChecker.check { update ->
            if (update == null) return@check
            // Updates no newer than this build are never offered.
            if (update.versionCode <= BuildConfig.VERSION_CODE || isFinishing) return@check
            val skipped = prefs.getInt("dismissed_version", 0)
            if (skipped >= update.versionCode) return@check
            AlertDialog.Builder(this)
                .setTitle("Update available")
                .setMessage("SPV Services v${update.versionName} is available. ${update.message}")
                .setPositiveButton("Update now") { _, _ -> updateDownloader.start(update) }
                .apply {
                    // A forced update gets no Later button and cannot be cancelled, so its version
                    // is never stored as dismissed and it is offered on every launch.
                    if (update.forceUpdate) {
                        setCancelable(false)
                    } else {
                        setNegativeButton("Later") { _, _ ->
                            prefs.edit().putInt("dismissed_version", update.versionCode).apply()
                        }
                    }
                }
                .show()
        }
    }

    /**
     * A one-time read: the dialog appears unless kycStatus is exactly "approved", which includes a
     * missing document or field, and it is skipped if the activity finished while the read was in
     * flight.
     */
    private fun showKycPrompt() {
        db.collection("users").document(uid).get().addOnSuccessListener { doc ->
            if (doc?.getString("kycStatus") == "approved") return@addOnSuccessListener
            if (isFinishing) return@addOnSuccessListener
            AlertDialog.Builder(this)
                .setTitle("Complete KYC Verification")
                .setMessage("Complete KYC to activate subscriptions, payout wallets and payment verification.")
                .setPositiveButton("Start KYC") { _, _ ->
                    startActivity(Intent(this, KYCActivity::class.java).putExtra("fromOnboarding", true))
                }
                .setNegativeButton("Skip", null)
                .show()
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an instance of the target already in the task, and
     * finishing here keeps the dashboard from staying underneath it.
     */
    private fun navigateTab(target: Class<*>) {
        val intent = Intent(this, target).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        finish()
    }

    private fun listenUserStatus() {
        // Runs on every change to the user document. Active needs all four: not banned, KYC
        // approved, subscription "active" or "trial", and an expiry in the future. The service
        // also runs while KYC is pending or an approved user's subscription payment is pending,
        // and it is stopped in every other case.
        listeners += db.collection("users").document(uid).addSnapshotListener { doc, _ ->
            if (doc == null || !doc.exists()) return@addSnapshotListener
            val kyc    = doc.getString("kycStatus") ?: "none"
            val sub    = doc.getString("subscriptionStatus") ?: "none"
            // Expiry is compared with epoch milliseconds; a missing value becomes 0, which is
            // never after now, so such a user is never active.
            val expiry = doc.getLong("subscriptionExpiry") ?: 0L
            val banned = doc.getBoolean("banned") ?: false
            val now    = System.currentTimeMillis()
            val active = !banned && kyc == "approved" &&
                         (sub == "active" || sub == "trial") && expiry > now
            val shouldMonitor = !banned && (
                kyc == "pending" || (kyc == "approved" && sub == "pending")
            )
            if (active) {
                // This runs on every snapshot while the user is active, not only the first, so the
                // key check and merchant sync repeat on each document change.
                ApiKeyManager.ensureForCurrentUser {
                    MerchantSyncClient.sync()
                }
                // The service start and stop happen before any view work, so a view failure below
                // cannot stop them.
                startSmsServiceIfEligible()
            } else if (shouldMonitor) {
                startSmsServiceIfEligible()
            } else {
                stopSmsServiceIfRunning()
            }
            try {
                val statusTv = findViewById<TextView>(R.id.tvServiceLive)
                val labelTv = findViewById<TextView>(R.id.tvServiceLabel)
                if (active) {
                    statusTv.text = "LIVE"
                    statusTv.setTextColor(ContextCompat.getColor(this, R.color.success))
                    statusTv.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.success_bg))
                    labelTv?.text = "bKash • Nagad • Rocket monitoring"
                    labelTv?.setTextColor(ContextCompat.getColor(this, R.color.success))
                } else {
                    statusTv.text = "INACTIVE"
                    statusTv.setTextColor(ContextCompat.getColor(this, R.color.on_surface_muted))
                    statusTv.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.surface_container_high))
                    // Under approved, "active" or "trial" reaches this branch only when expiry is
                    // not after now or the banned flag is set.
                    labelTv?.text = when {
                        kyc == "pending" -> "KYC is pending admin review"
                        kyc == "rejected" -> "KYC was rejected — resubmit to continue"
                        kyc == "approved" -> when (sub) {
                            "pending" -> "Subscription payment is pending review"
                            "active", "trial" -> "Subscription has expired"
                            "rejected" -> "Subscription request was rejected"
                            else -> "Choose a subscription to activate"
                        }
                        else -> "Complete KYC to activate monitoring"
                    }
                    labelTv?.setTextColor(ContextCompat.getColor(this, R.color.on_surface_muted))
                }
            } catch (_: Exception) {}
            try {
                val statusTextView = findViewById<TextView>(R.id.tvOverviewStatus)
                val dot = findViewById<ImageView>(R.id.ivOverviewDot)
                // The branches are tested in order, so an active user always gets the green line,
                // whatever else the document holds; after that, the KYC state decides.
                when {
                    active -> {
                        statusTextView?.text = "KYC approved • Subscription active • SMS monitor live"
                        statusTextView?.setTextColor(Color.parseColor("#D9FBE8"))
                        dot?.setColorFilter(Color.parseColor("#59E391"))
                    }
                    kyc == "pending" -> {
                        statusTextView?.text = "KYC pending review • Subscription unavailable"
                        statusTextView?.setTextColor(Color.parseColor("#FFE6A6"))
                        dot?.setColorFilter(Color.parseColor("#FFD166"))
                    }
                    kyc == "rejected" -> {
                        statusTextView?.text = "KYC rejected • Resubmit verification"
                        statusTextView?.setTextColor(Color.parseColor("#FFD5D5"))
                        dot?.setColorFilter(Color.parseColor("#FF8A80"))
                    }
                    kyc == "approved" -> when (sub) {
                        "pending" -> {
                            statusTextView?.text = "KYC approved • Subscription payment pending"
                            statusTextView?.setTextColor(Color.parseColor("#FFE6A6"))
                            dot?.setColorFilter(Color.parseColor("#FFD166"))
                        }
                        "rejected" -> {
                            statusTextView?.text = "KYC approved • Subscription rejected"
                            statusTextView?.setTextColor(Color.parseColor("#FFD5D5"))
                            dot?.setColorFilter(Color.parseColor("#FF8A80"))
                        }
                        else -> {
                            statusTextView?.text = "KYC approved • Subscription inactive or expired"
                            statusTextView?.setTextColor(Color.parseColor("#FFD5D5"))
                            dot?.setColorFilter(Color.parseColor("#FF8A80"))
                        }
                    }
                    else -> {
                        statusTextView?.text = "KYC required • SMS monitor inactive"
                        statusTextView?.setTextColor(Color.parseColor("#FFE6A6"))
                        dot?.setColorFilter(Color.parseColor("#FFD166"))
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * The flag is written before the dialog shows, so the prompt appears once per account across
     * launches. The write is not awaited, so if it fails the prompt can appear again.
     */
    private fun checkSubscriptionPrompt() {
        db.collection("users").document(uid).get().addOnSuccessListener { doc ->
            if (doc == null || !doc.exists()) return@addOnSuccessListener
            val kycStatus = doc.getString("kycStatus") ?: "none"
            val subStatus = doc.getString("subscriptionStatus") ?: "none"
            val promptShown = doc.getBoolean("subscriptionPromptShown") ?: false
            if (kycStatus == "approved" && subStatus == "none" && !promptShown && !isFinishing) {
                db.collection("users").document(uid).update("subscriptionPromptShown", true)
                showSubscriptionDialog()
            }
        }
    }

    /**
     * Public, so it can be called from outside this class; it does nothing once the activity is
     * finishing.
     */
    fun showSubscriptionDialog() {
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setTitle("Activate Your Subscription")
            .setMessage("Your KYC is verified! Choose a plan to unlock full API access.\n\n• 7-Day Free Trial — ৳0\n• 30 Days — ৳99\n• 90 Days — ৳280\n• 12 Months — ৳999")
            .setPositiveButton("Choose Plan") { _, _ ->
                startActivity(Intent(this, SubscriptionActivity::class.java))
            }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun checkBanStatus() {
        // Fires on every change to the user document, so each snapshot that arrives while the user
        // is banned opens another non-cancellable dialog.
        listeners += db.collection("users").document(uid).addSnapshotListener { doc, _ ->
            if (doc == null || !doc.exists()) return@addSnapshotListener
            val banned = doc.getBoolean("banned") ?: false
            if (banned && !isFinishing) {
                val reason = doc.getString("banReason")
                // A null or blank reason falls back to the generic suspension text.
                val msg = if (!reason.isNullOrBlank()) "Your account has been suspended.\n\nReason: $reason" else "Your account has been suspended for policy violations."
                AlertDialog.Builder(this).setTitle("Account Suspended").setMessage(msg).setCancelable(false)
                    .setPositiveButton("Sign Out") { _, _ ->
                        stopService(Intent(this, SmsListenerService::class.java))
                        auth.signOut()
                        // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return
                        // to the dashboard after sign-out.
                        startActivity(Intent(this, LoginActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                        finish()
                    }.show()
            }
        }
    }

    /**
     * The threshold is read once, defaulting to 10000 when the field is absent. The transactions
     * listener is registered only inside the success callback, so a failed user read means no
     * stats, and later threshold edits apply only after the activity is recreated.
     */
    private fun loadStats() {
        db.collection("users").document(uid).get().addOnSuccessListener { userDoc ->
            val threshold = userDoc?.getDouble("highValueThreshold") ?: 10000.0
            listeners += db.collection("transactions").whereEqualTo("uid", uid)
                .addSnapshotListener { snap, _ ->
                if (snap == null) return@addSnapshotListener
                // Boundaries are recomputed for each snapshot in the device's time zone. A
                // snapshot at 15:30 on the 17th gives todayStart at 00:00 on the 17th and
                // monthStart at 00:00 on the 1st.
                val calNow = Calendar.getInstance()
                calNow.set(Calendar.HOUR_OF_DAY, 0); calNow.set(Calendar.MINUTE, 0)
                calNow.set(Calendar.SECOND, 0); calNow.set(Calendar.MILLISECOND, 0)
                val todayStart = calNow.timeInMillis
                // The time is already midnight, so only the day changes, giving local midnight on
                // the first of the month.
                calNow.set(Calendar.DAY_OF_MONTH, 1)
                val monthStart = calNow.timeInMillis

                var total = 0; var success = 0; var pending = 0; var rejected = 0; var highValue = 0
                var todayRevenue = 0.0; var monthRevenue = 0.0
                for (doc in snap) {
                    total++
                    val status = doc.getString("status") ?: "pending"
                    // Amounts are stored as strings; one that is missing or fails to parse counts
                    // as 0.0, still adds to the totals and only counts as high value if the
                    // threshold is 0 or below.
                    val amt = doc.getString("amount")?.toDoubleOrNull() ?: 0.0
                    val ts = doc.getLong("timestamp") ?: 0L
                    // Any status other than "approved" or "rejected", including a missing one,
                    // counts as pending, so success + pending + rejected always equals total.
                    when (status) { "approved" -> success++; "rejected" -> rejected++; else -> pending++ }
                    // The high-value count covers every status, not only approved payments.
                    if (amt >= threshold) highValue++
                    if (status == "approved") {
                        // Only approved payments earn revenue. A missing timestamp of 0 falls
                        // before both boundaries, and every payment counted for today is also
                        // counted for the month.
                        if (ts >= todayStart) todayRevenue += amt
                        if (ts >= monthStart) monthRevenue += amt
                    }
                }
                try { findViewById<TextView>(R.id.tvStatTotal).text = "$total" } catch (_: Exception) {}
                try { findViewById<TextView>(R.id.tvStatSuccess).text = "$success" } catch (_: Exception) {}
                try { findViewById<TextView>(R.id.tvStatPending).text = "$pending" } catch (_: Exception) {}
                try { findViewById<TextView>(R.id.tvStatRejected).text = "$rejected" } catch (_: Exception) {}
                try { findViewById<TextView>(R.id.tvStatHighValue).text = "$highValue" } catch (_: Exception) {}
                // toInt truncates, so 1234.99 shows as ৳1234.
                try { findViewById<TextView>(R.id.tvStatToday).text = "৳${todayRevenue.toInt()}" } catch (_: Exception) {}
                try { findViewById<TextView>(R.id.tvStatMonthly).text = "৳${monthRevenue.toInt()}" } catch (_: Exception) {}
            }
        }
    }

    private fun contactSupport() {
        val i = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:support@mail.example")
            putExtra(Intent.EXTRA_SUBJECT, "SPV Services Support Request")
        }
        // If no app can take the mailto intent, the failure is caught and a toast is shown
        // instead.
        try { startActivity(Intent.createChooser(i, "Contact Support")) } catch (_: Exception) { Toast.makeText(this, "No email app found", Toast.LENGTH_SHORT).show() }
    }

    private fun startSmsServiceIfEligible() {
        // Guarded so the many snapshot callbacks that ask for the service issue only one start per
        // activity instance.
        if (monitorServiceRequested) return
        monitorServiceRequested = true
        startForegroundService(Intent(this, SmsListenerService::class.java))
    }

    private fun stopSmsServiceIfRunning() {
        // A stop is sent only after this instance started the service, and clearing the flag lets
        // a later snapshot start it again.
        if (!monitorServiceRequested) return
        stopService(Intent(this, SmsListenerService::class.java))
        monitorServiceRequested = false
    }

    private fun requestPermissions() {
        val perms = mutableListOf(Manifest.permission.CAMERA, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is requested only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) perms.add(Manifest.permission.POST_NOTIFICATIONS)
        val needed = perms.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // Only permissions not yet granted are requested, and nothing is asked when all are held;
        // 101 is the request code passed back with the result.
        if (needed.isNotEmpty()) ActivityCompat.requestPermissions(this, needed.toTypedArray(), 101)
    }
}
