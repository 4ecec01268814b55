/*
 * Shows the signed-in user's subscription state, read live from their Firestore user document, and
 * lets them start a one-time free trial or pay for one of three paid plans. A one-shot KYC read
 * may block the screen with a dialog. A snapshot listener recomputes the tier flags and rank, then
 * redraws banners, plan badges and the submit button on every document change. Card taps either
 * select a plan or, for a tier above the current rank, create a checkout at once. While a payment
 * is pending, a main-thread runnable polls status and ticks a five-minute countdown each second.
 */
package com.zendetor.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.zendetor.app.R
import com.zendetor.app.util.ApiKeyManager
import com.zendetor.app.util.NotificationHelper
import com.zendetor.app.util.SubscriptionPaymentClient

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Subscription screen.
 *
 * Flow:
 *  1. Activity opens → KYC gate check (must be approved to subscribe)
 *  2. User selects a plan card → the submit button shows "Pay ৳X"
 *  3. Tap → a checkout link is created and opened in the browser, with a countdown until it expires
 */
class SubscriptionActivity : BaseActivity() {

    private val auth = FirebaseAuth.getInstance()
    private val db   = FirebaseFirestore.getInstance()
    /**
     * A getter, so it is evaluated on every access and each Firestore call uses whichever user is
     * signed in at that moment.
     */
    private val uid  get() = auth.currentUser?.uid ?: ""

    // ── Types ────────────────────────────────────────────────────────────
    data class Plan(val id: String, val label: String, val days: Int, val price: Int,
                    val cardId: Int, val checkId: Int, val badgeId: Int, val subId: Int,
                    val rank: Int)

    // Tier rank drives upgrade logic. The 7-day trial is its own tier (rank 0).
    // A paid plan whose rank is strictly greater than the current tier is an
    // UPGRADE and goes straight to payment; any other plan is just selected.
    companion object {
        /**
         * Rank 0 sits below every paid rank (1 to 3), so during an active trial every paid plan
         * counts as an upgrade.
         */
        private const val TRIAL_RANK = 0
        /**
         * One minute; checked only inside statusPoll, so a banner hides automatically only while
         * that loop is running.
         */
        private const val BANNER_AUTOHIDE_MS = 60_000L
        /**
         * Five minutes. Used both when a checkout is created locally and when the snapshot
         * supplies subscriptionPaymentStartedAt.
         */
        private const val PAYMENT_WINDOW_MS = 5 * 60_000L
    }

    /**
     * Ranks must rise with tier for the upgrade checks. The ids must match the label mapping in
     * loadSubscriptionStatus. Prices are in ৳.
     */
    private val plans = listOf(
        Plan("30d",  "30 Days",  30,  99,  R.id.plan30,  R.id.check30,  R.id.badge30,  R.id.sub30,  1),
        Plan("90d",  "90 Days",  90,  280, R.id.plan90,  R.id.check90,  R.id.badge90,  R.id.sub90,  2),
        Plan("365d", "12 Months",365, 999, R.id.plan365, R.id.check365, R.id.badge365, R.id.sub365, 3)
    )

    // "Selection" means the plan the user has tapped to pay for. One of two states
    // can be selected — the free trial (no payment) or a paid plan (payment).
    private var selectedPlan: Plan? = null
    /**
     * Kept exclusive with selectedPlan: selectTrial and selectCard each set one and clear the
     * other.
     */
    private var isFreeTrialSelected = false

    // Current subscription state, used to decide which tier buttons are allowed.
    private var isTrialActiveNow  = false   // active 7-day trial in progress
    /**
     * Both active flags require the stored expiry to be later than the time the snapshot arrived.
     */
    private var isPaidActive      = false   // active paid subscription
    private var trialAlreadyClaimed = false // trial was used/claimed at some point
    /**
     * Stays null while a paid status is active if the stored plan label is not one of the three
     * known labels.
     */
    private var activePlanId: String? = null // "30d"/"90d"/"365d" once a paid plan is active
    /**
     * Example: 90-day plan active gives 2; active trial gives 0; nothing active gives -1, which
     * disables every upgrade path.
     */
    private var activeRank = -1             // rank of the current tier (-1 = nothing active)
    /**
     * When true, both back and skip route to the dashboard instead of simply closing.
     */
    private var fromOnboarding = false
    /**
     * Set from the snapshot status "pending" or after a successful checkout creation. While true,
     * card taps and submit only show the pending dialog.
     */
    private var subscriptionPaymentPending = false
    /**
     * Only createCheckout's success sets this. The snapshot and the poll clear it once the status
     * is no longer pending, which hides the Open button.
     */
    private var pendingCheckoutUrl: String? = null
    /**
     * Epoch milliseconds; 0 means no countdown is drawn.
     */
    private var pendingExpiresAt = 0L
    /**
     * 0 means no banner is due to hide.
     */
    private var bannerHideAt = 0L

    /**
     * Bound to the main looper, so the poll can touch views directly.
     */
    private val statusHandler = Handler(Looper.getMainLooper())
    /**
     * Runs once a second after scheduleCountdown posts it. It auto-hides banners, polls payment
     * status, redraws the countdown, and reposts itself only while a payment is pending.
     */
    private val statusPoll = object : Runnable {
        override fun run() {
            // Stops the loop once the activity is going away, even if a post was already queued.
            if (isFinishing || isDestroyed) return
            val now = System.currentTimeMillis()
            // The lower bound of 1 skips the unset value 0. Example: a banner shown at T hides on
            // the first tick after T+60000.
            if (bannerHideAt in 1..<now) hideTransientBanners()
            // Returns before reposting, so the loop ends as soon as nothing is pending.
            if (!subscriptionPaymentPending) return
            // Asynchronous. Its result lands later, so the tickCountdown below still draws the
            // expiry known before this response.
            SubscriptionPaymentClient.fetchStatus { status ->
                if (isFinishing || isDestroyed) return@fetchStatus
                // A null response counts as "none" and clears the checkout URL.
                val subscription = status?.optString("status", "none") ?: "none"
                if (subscription == "pending" || subscription == "submitted") {
                    val exp = status?.optLong("expiresAt", 0L) ?: 0L
                    // A positive server expiry replaces the locally estimated one; 0 keeps the
                    // estimate.
                    if (exp > 0) pendingExpiresAt = exp
                } else {
                    pendingCheckoutUrl = null
                }
            }
            tickCountdown()
            // Reposts the same runnable, giving a one-second cadence while pending.
            statusHandler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        // Defaults to false when the launching intent carries no such extra.
        fromOnboarding = intent.getBooleanExtra("fromOnboarding", false)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            if (fromOnboarding) goToDashboard() else finish()
        }

        // Looked up as nullable and used with ?., so a layout without this view still works.
        val btnSkip = findViewById<TextView?>(R.id.btnSkipSub)
        if (fromOnboarding) {
            btnSkip?.visibility = View.VISIBLE
            btnSkip?.setOnClickListener { goToDashboard() }
        } else {
            btnSkip?.visibility = View.GONE
        }

        // Asynchronous: the screen is built and shown now, and the dialog appears later only if
        // KYC is not approved.
        checkKycBeforeShow()
        setupPlanCards()

        // ── Submit/pay button ──────────────────────────────────────────
        findViewById<Button>(R.id.btnSubmitPayment).setOnClickListener { submitPayment() }
        findViewById<TextView>(R.id.btnOpenPayment).setOnClickListener {
            // Does nothing until a checkout URL exists from this session.
            val url = pendingCheckoutUrl ?: return@setOnClickListener
            // runCatching keeps a missing browser from crashing the screen.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }

        // Drives every status-dependent view; until the first snapshot arrives, all flags keep
        // their defaults.
        loadSubscriptionStatus()
    }

    override fun onResume() {
        super.onResume()
        // Returning from the browser triggers a status refresh. scheduleCountdown removes any
        // queued poll first, so loops never stack.
        if (subscriptionPaymentPending) {
            SubscriptionPaymentClient.refreshPendingSubscriptionStatus()
            scheduleCountdown()
        }
    }

    override fun onDestroy() {
        // Removed before super so no queued tick runs against a destroyed activity.
        statusHandler.removeCallbacks(statusPoll)
        super.onDestroy()
    }

    // ── KYC gate ─────────────────────────────────────────────────────────────

    private fun checkKycBeforeShow() {
        // A single get(), so a KYC approval made later does not dismiss a dialog already shown. A
        // missing field counts as "none".
        db.collection("users").document(uid).get()
            .addOnSuccessListener { doc ->
                val kycStatus = doc?.getString("kycStatus") ?: "none"
                // Show KYC gate for ANY user whose KYC is not yet approved —
                // including first-time users (status = none / empty / pending / rejected).
                if (kycStatus != "approved" && !isFinishing) {
                    // Not cancelable, so the user must either go to KYC or leave to the dashboard.
                    AlertDialog.Builder(this)
                        .setTitle("KYC Required")
                        .setMessage("You must complete KYC verification before subscribing.")
                        .setPositiveButton("Go to KYC") { _, _ ->
                            startActivity(Intent(this, KYCActivity::class.java))
                            // Closes this screen so backing out of KYC does not return to it.
                            finish()
                        }
                        .setNegativeButton("Cancel") { _, _ -> goToDashboard() }
                        .setCancelable(false)
                        .show()
                }
            }
    }

    private fun goToDashboard() {
        startActivity(Intent(this, DashboardActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses an existing dashboard instance and removes the
            // activities above it.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        })
        finish()
    }

    // ── Plan card selection ───────────────────────────────────────────────────

    private fun setupPlanCards() {
        // Trial card — selects the free trial if it is still available to this account.
        findViewById<LinearLayout>(R.id.planTrial).setOnClickListener {
            // A pending checkout blocks every selection until it resolves.
            if (subscriptionPaymentPending) {
                showPendingPaymentMessage()
                return@setOnClickListener
            }

            when {
                // Block re-selecting a trial that was already used, unless it is still active
                // (then nothing changes anyway).
                trialAlreadyClaimed && !isTrialActiveNow -> {
                    // Shown only when the trial was used and is no longer active. An active trial
                    // falls to the no-op branch below.
                    Toast.makeText(this, "Your one-time free trial has already been used.", Toast.LENGTH_LONG).show()
                }
                isTrialActiveNow -> {
                    // Already on the active trial — nothing to do.
                }
                else -> selectTrial()
            }
        }

        // Paid plan cards
        plans.forEach { plan ->
            findViewById<LinearLayout>(plan.cardId).setOnClickListener {
                if (subscriptionPaymentPending) {
                    showPendingPaymentMessage()
                    return@setOnClickListener
                }

                when {
                    // Tapping the active plan does nothing, even while it is highlighted.
                    activePlanId == plan.id -> {
                        // Same paid plan already active — same tier, no action.
                    }
                    // Example: 30-day active (rank 1). Tapping 90d (rank 2) creates a checkout
                    // immediately, while tapping 30d hits the branch above. With 365d active, 30d
                    // falls to selectCard.
                    activeRank >= 0 && plan.rank > activeRank -> {
                        // Higher tier than the current plan → go straight to payment.
                        clearSelectionUi()
                        selectedPlan = plan
                        isFreeTrialSelected = false
                        payForPlan(plan)
                    }
                    else -> selectCard(plan)
                }
            }
        }
    }

    /**
     * Resets all four cards. Each try/catch lets the loop continue if a view is absent or of
     * another type.
     */
    private fun clearSelectionUi() {
        val cardIds = listOf(R.id.planTrial) + plans.map { it.cardId }
        cardIds.forEach { id ->
            try { findViewById<LinearLayout>(id).isSelected = false } catch (_: Exception) {}
        }
        val checkIds = listOf(R.id.checkTrial) + plans.map { it.checkId }
        checkIds.forEach { id ->
            try { findViewById<ImageView>(id).visibility = View.INVISIBLE } catch (_: Exception) {}
        }
    }

    private fun selectTrial() {
        clearSelectionUi()
        try { findViewById<LinearLayout>(R.id.planTrial).isSelected = true } catch (_: Exception) {}
        try { findViewById<ImageView>(R.id.checkTrial).visibility = View.VISIBLE } catch (_: Exception) {}
        isFreeTrialSelected = true
        selectedPlan        = null
        // Redraws the button so its label matches the new selection.
        refreshPayButton()
    }

    private fun selectCard(plan: Plan) {
        clearSelectionUi()
        try { findViewById<LinearLayout>(plan.cardId).isSelected = true } catch (_: Exception) {}
        try { findViewById<ImageView>(plan.checkId).visibility = View.VISIBLE } catch (_: Exception) {}
        isFreeTrialSelected = false
        selectedPlan        = plan
        refreshPayButton()
    }

    /**
     * Label priority: pending payment, then trial selection, then a selected plan, then an active
     * tier, then nothing. Only the pending case disables the button.
     */
    private fun refreshPayButton() {
        val btn  = findViewById<Button>(R.id.btnSubmitPayment)

        if (subscriptionPaymentPending) {
            btn.isEnabled = false
            btn.text = "Payment in progress…"
            return
        }

        btn.isEnabled = true
        val plan = selectedPlan
        when {
            isFreeTrialSelected -> {
                btn.text       = "Start 7-Day Free Trial"
            }
            plan != null -> {
                // Example: the 90-day plan shows "Pay ৳280".
                btn.text       = "Pay ৳${plan.price}"
            }
            // Subscribed / trialing but nothing selected yet to upgrade with.
            isPaidActive || isTrialActiveNow -> {
                btn.text       = "Choose a Plan to Upgrade"
            }
            // Nothing selected and nothing active.
            else -> {
                btn.text       = "Choose a Plan"
            }
        }
    }

    /**
     * Open only works if this session created the checkout URL; otherwise it just closes the
     * dialog.
     */
    private fun showPendingPaymentMessage() {
        AlertDialog.Builder(this)
            .setTitle("Payment link pending")
            .setMessage("Wait for the current payment link to expire, or tap Open to continue in your browser.")
            .setPositiveButton("Open") { _, _ ->
                pendingCheckoutUrl?.let { url ->
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                }
            }
            .setNegativeButton("OK", null)
            .show()
    }

    /**
     * Touches only the three transient banners. The active, trial and trial-used sections stay as
     * the snapshot set them.
     */
    private fun hideTransientBanners() {
        for (id in intArrayOf(R.id.layoutSubPending, R.id.layoutSubRejected, R.id.layoutSubExpired)) {
            try { findViewById<LinearLayout>(id).visibility = View.GONE } catch (_: Exception) {}
        }
    }

    private fun showTransientBanner(id: Int) {
        hideTransientBanners()
        try { findViewById<LinearLayout>(id).visibility = View.VISIBLE } catch (_: Exception) {}
        // Each call restarts the one-minute hide timer.
        bannerHideAt = System.currentTimeMillis() + BANNER_AUTOHIDE_MS
    }

    // ── Load current subscription status ─────────────────────────────────────

    private fun loadSubscriptionStatus() {
        // Fires on every change of the user document. The registration is added to the inherited
        // listeners collection.
        listeners += db.collection("users").document(uid)
            .addSnapshotListener { doc, _ ->
                if (doc == null || !doc.exists()) return@addSnapshotListener

                val status   = doc.getString("subscriptionStatus") ?: "none"
                val expiry   = doc.getLong("subscriptionExpiry") ?: 0L
                val plan     = doc.getString("subscriptionPlan") ?: ""
                val claimed  = doc.getBoolean("trialClaimed") ?: false
                val paymentStartedAt = doc.getLong("subscriptionPaymentStartedAt") ?: 0L
                val nowMs    = System.currentTimeMillis()

                // Resolve current tier state from the authoritative Firestore fields.
                isTrialActiveNow = (status == "trial" && expiry > nowMs)
                // A "trial" or "active" status past its expiry leaves both flags false, so the
                // rank falls back to -1.
                isPaidActive     = (status == "active" && expiry > nowMs)

                // Maps stored display labels to plan ids. Example: "90 Days" gives "90d", and an
                // unknown label gives null and rank -1.
                activePlanId = if (isPaidActive) when (plan) {
                    "30 Days"  -> "30d"
                    "90 Days"  -> "90d"
                    "12 Months"-> "365d"
                    else       -> null
                } else null

                activeRank = when {
                    isTrialActiveNow   -> TRIAL_RANK
                    activePlanId == "30d"  -> 1
                    activePlanId == "90d"  -> 2
                    activePlanId == "365d" -> 3
                    else               -> -1
                }

                // Only the exact status "pending" counts; "submitted" does not block selection
                // here.
                subscriptionPaymentPending = status == "pending"
                if (!subscriptionPaymentPending) {
                    pendingCheckoutUrl = null
                } else if (paymentStartedAt > 0L) {
                    // Example: started at T gives expiry T+300000. Without a start time, the
                    // previous expiry stays.
                    pendingExpiresAt = paymentStartedAt + PAYMENT_WINDOW_MS
                }

                // Trial claimed = explicitly flagged, OR the account is on the free trial plan.
                val trialEverUsed = (status == "trial" && plan == "7-Day Free Trial")
                // Either the explicit flag or being on the trial plan marks the trial as used.
                trialAlreadyClaimed = claimed || trialEverUsed

                // Hide all banners/sections first.
                for (id in intArrayOf(R.id.layoutSubActive, R.id.layoutSubPending, R.id.layoutSubRejected,
                                      R.id.layoutSubExpired, R.id.layoutFreeTrial, R.id.layoutTrialUsed)) {
                    // Everything is hidden first, so exactly one section from the when below ends
                    // up visible, or none.
                    try { findViewById<LinearLayout>(id).visibility = View.GONE } catch (_: Exception) {}
                }

                when {
                    isPaidActive -> {
                        // Whole days, rounded down. Example: 2.5 days left shows "2 days"; a
                        // negative value is clamped to 0.
                        val days = TimeUnit.MILLISECONDS
                            .toDays(expiry - nowMs)
                            .coerceAtLeast(0L)
                        val fmt = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
                        findViewById<LinearLayout>(R.id.layoutSubActive).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvSubPlanName).text = plan
                        findViewById<TextView>(R.id.tvSubExpiry).text   = fmt.format(Date(expiry))
                        findViewById<TextView>(R.id.tvSubDaysLeft).text = "$days days"
                    }
                    isTrialActiveNow -> {
                        val days = TimeUnit.MILLISECONDS
                            .toDays(expiry - nowMs)
                            .coerceAtLeast(1L)
                        findViewById<LinearLayout>(R.id.layoutFreeTrial).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvTrialDaysLeft).text =
                            "$days days remaining in your free trial"
                    }
                    // Only pending starts the polling countdown. The expired and rejected banners
                    // hide only if that loop happens to be running.
                    status == "pending"  -> { showTransientBanner(R.id.layoutSubPending); scheduleCountdown() }
                    status == "expired"  -> showTransientBanner(R.id.layoutSubExpired)
                    status == "rejected" -> showTransientBanner(R.id.layoutSubRejected)
                    // Reached only with no active tier and no pending, expired or rejected status.
                    trialAlreadyClaimed  -> findViewById<LinearLayout>(R.id.layoutTrialUsed).visibility = View.VISIBLE
                }

                // Runs after the flags are final, because badges and button text read them.
                renderBadgesAndCards()
                refreshPayButton()
            }
    }

    /**
     * Apply the badge rules to every plan card:
     *  - "IN USE" badge on the card that matches the active paid plan.
     *  - "UPGRADE" badge on every plan that is a higher tier than the current one.
     *  - Other plans get no badge.
     *  - The trial card is hidden once the trial was claimed and is no longer active.
     */
    private fun renderBadgesAndCards() {
        // Trial card visibility + badge.
        val trialCard  = findViewById<LinearLayout>(R.id.planTrial)
        val badgeTrial = findViewById<TextView>(R.id.badgeTrial)
        val checkTrial = findViewById<ImageView>(R.id.checkTrial)
        // Hidden once the trial is used and over. It stays visible during an active trial, where
        // tapping it does nothing.
        trialCard.visibility  = if (trialAlreadyClaimed && !isTrialActiveNow) View.GONE else View.VISIBLE
        badgeTrial.visibility = if (isTrialActiveNow) View.VISIBLE else View.GONE
        // During a trial only the check is forced off; the card's selected state is left as is.
        if (isTrialActiveNow) checkTrial.visibility = View.INVISIBLE  // no selection during trial

        plans.forEach { plan ->
            val badge = findViewById<TextView>(plan.badgeId)
            val sub   = findViewById<TextView>(plan.subId)
            val check = findViewById<ImageView>(plan.checkId)

            val isCurrent   = activePlanId == plan.id
            // Example: trial active (rank 0) marks all three plans as upgrades; 90d active marks
            // only 365d.
            val isUpgrade   = activeRank >= 0 && plan.rank > activeRank

            // The text is always set, but the visibility below decides whether it shows.
            badge.text       = if (isCurrent) "IN USE" else "UPGRADE"
            badge.visibility = if (isCurrent || isUpgrade) View.VISIBLE else View.GONE
            badge.setTextColor(getColorCompat(if (isCurrent) R.color.success else R.color.primary))
            badge.setBackgroundResource(
                if (isCurrent) R.drawable.bg_badge_using else R.drawable.bg_primary_tonal_btn
            )
            // 8×3 dp padding, converted to pixels per device.
            val padH = dp(8); val padV = dp(3)
            badge.setPadding(padH, padV, padH, padV)

            when {
                isCurrent -> {
                    sub.text = "Currently on this plan"
                    sub.setTextColor(getColorCompat(R.color.success))
                    // Active plan is highlighted by the badge; no check needed.
                    check.visibility = View.INVISIBLE
                }
                isUpgrade -> {
                    sub.text = subTagFor(plan.id)
                    sub.setTextColor(getColorCompat(R.color.success))
                }
                else -> {
                    // Lower or equal tier than the active plan (or nothing active) — selectable.
                    sub.text = subTagFor(plan.id)
                    // Only the 30-day tag uses the muted colour.
                    sub.setTextColor(getColorCompat(
                        if (plan.id == "30d") R.color.on_surface_variant else R.color.success
                    ))
                }
            }
        }
    }

    /**
     * The savings are against 99 per month: 3×99=297 minus 280 is 17, and 12×99=1188 minus 999 is
     * 189.
     */
    private fun subTagFor(id: String): String = when (id) {
        "30d"  -> "1 month access"
        "90d"  -> "Save ৳17 vs monthly"
        "365d" -> "Best value — Save ৳189"
        else   -> ""
    }

    /**
     * Truncates. Example: density 2.75 turns 3 into 8.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
    @Suppress("DEPRECATION")
    private fun getColorCompat(res: Int): Int = getColor(res)

    private fun scheduleCountdown() {
        // Clears any queued poll, draws immediately, then starts the one-second loop, so repeated
        // calls never run two loops.
        statusHandler.removeCallbacks(statusPoll)
        tickCountdown()
        statusHandler.postDelayed(statusPoll, 1000L)
    }

    private fun tickCountdown() {
        // No expiry known yet, so the banner text is left untouched.
        if (pendingExpiresAt <= 0L) return
        val remaining = pendingExpiresAt - System.currentTimeMillis()
        val countdown = findViewById<TextView?>(R.id.tvPendingCountdown)
        val title = findViewById<TextView?>(R.id.tvPendingTitle)
        val detail = findViewById<TextView?>(R.id.tvPendingDetail)
        val open = findViewById<TextView?>(R.id.btnOpenPayment)

        if (remaining > 0) {
            // Example: 125400 ms left gives 125 s, shown as "02:05". 400 ms left is clamped to 1 s
            // and shows "00:01", not "00:00".
            val seconds = (remaining / 1000).coerceAtLeast(1)
            val minute = seconds / 60
            val second = seconds % 60
            title?.text = "Payment link active"
            detail?.text = "Complete payment in your browser. Link expires in:"
            // Locale.US keeps Western digits whatever the device locale.
            countdown?.text = String.format(Locale.US, "%02d:%02d", minute, second)
            // Open is shown only when this session holds the checkout URL.
            open?.visibility = if (pendingCheckoutUrl != null) View.VISIBLE else View.GONE
        } else {
            title?.text = "Payment link expired"
            detail?.text = "Please create a new payment link."
            countdown?.text = "Expired"
            open?.visibility = View.GONE
        }
    }

    // ── Submit payment ────────────────────────────────────────────────────────

    private fun submitPayment() {
        if (subscriptionPaymentPending) {
            showPendingPaymentMessage()
            return
        }
        when {
            isFreeTrialSelected -> activateFreeTrial()
            // Reached only after a card was picked with selectCard, since an upgrade tap already
            // creates its checkout.
            selectedPlan != null -> payForPlan(selectedPlan!!)
            else -> Toast.makeText(this, "Please select a subscription plan", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Disables the button while the checkout is created. On success it records the URL and a local
     * five-minute expiry, marks the payment pending, opens the browser, starts the countdown and
     * redraws. On error it shows the message and redraws.
     */
    private fun payForPlan(plan: Plan) {
        val btn = findViewById<Button>(R.id.btnSubmitPayment)
        btn.isEnabled = false
        btn.text = "Creating payment link…"

        SubscriptionPaymentClient.createCheckout(
            plan = plan.id,
            onSuccess = { checkoutUrl ->
                btn.isEnabled = true
                pendingCheckoutUrl = checkoutUrl
                pendingExpiresAt = System.currentTimeMillis() + PAYMENT_WINDOW_MS
                subscriptionPaymentPending = true
                try {
                    // A failure to open the browser is only reported. The pending state and
                    // countdown stay, and the Open button can retry.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl)))
                    Toast.makeText(this, "Payment page opened. Complete payment and keep SMS permission enabled.", Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    Toast.makeText(this, "Couldn't open payment browser.", Toast.LENGTH_LONG).show()
                }
                scheduleCountdown()
                renderBadgesAndCards()
                refreshPayButton()
            },
            onError = { msg ->
                btn.isEnabled = true
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                refreshPayButton()
            }
        )
    }

    private fun activateFreeTrial() {
        // Re-check locally in case the button was tapped just after the one-time trial was used.
        if (trialAlreadyClaimed) {
            isFreeTrialSelected = false
            Toast.makeText(this, "Your one-time free trial has already been used.", Toast.LENGTH_LONG).show()
            return
        }

        val btn = findViewById<Button>(R.id.btnSubmitPayment)
        btn.isEnabled = false
        btn.text = "Activating..."

        val now = System.currentTimeMillis()
        // 7×24×3600×1000 ms.
        val sevenDaysMs = 604_800_000L
        // The merge leaves unrelated fields such as kycStatus untouched. The snapshot listener
        // then sees status "trial" and redraws.
        db.collection("users").document(uid).set(
            hashMapOf(
                "subscriptionStatus" to "trial",
                "subscriptionPlan"   to "7-Day Free Trial",
                "subscriptionExpiry" to (now + sevenDaysMs),
                "trialStartedAt"     to now,
                "trialClaimed"       to true
            ),
            SetOptions.merge()
        )
            .addOnSuccessListener {
                // Finish only once the API key for the new trial is in place.
                ApiKeyManager.ensureForCurrentUser {
                    // Runs only inside the API key callback, so the notification, toast and finish
                    // wait for that step.
                    NotificationHelper.saveForCurrentUser(
                        title = "Free Trial Started",
                        body = "Your 7-day free trial is active and your API key is ready.",
                        target = "api"
                    )
                    Toast.makeText(this, "Free trial activated!", Toast.LENGTH_LONG).show()
                    finish()
                }
            }
            .addOnFailureListener {
                // Restores the button so the user can retry; the selection is kept.
                Toast.makeText(this, "Unable to activate the trial. Please try again.", Toast.LENGTH_LONG).show()
                btn.isEnabled = true
                btn.text = "Start 7-Day Free Trial"
            }
    }
}
