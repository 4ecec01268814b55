/*
 * Lists the signed-in user's notification documents from Firestore, newest first, as inflated
 * rows. Tapping a row marks its document read and passes its target string to
 * openNotificationTarget, which starts the matching screen and closes this one. The list is
 * fetched once in onCreate, so it does not refresh while the screen stays open.
 */
package com.zendetor.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.zendetor.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppNotificationsActivity : BaseActivity() {

    private val auth = FirebaseAuth.getInstance()
    private val db   = FirebaseFirestore.getInstance()
    private fun getUid() = auth.currentUser?.uid ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_notifications)
        try { findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() } } catch (e: Exception) {}
        loadNotifications()
    }

    private fun loadNotifications() {
        val container = findViewById<LinearLayout>(R.id.notifContainer)
        val tvEmpty   = findViewById<TextView>(R.id.tvNotifEmpty)
        val sdf = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())

        // Only a uid equality filter goes to the server, and ordering happens on the client after
        // the result arrives.
        db.collection("notifications")
            .whereEqualTo("uid", getUid())
            .get()
            .addOnSuccessListener { docs ->
                container.removeAllViews()
                // Documents without createdAt sort as 0, so they land at the bottom; for example,
                // times 300, missing and 500 come out as 500, 300, missing.
                val sorted = docs.documents.sortedByDescending { it.getLong("createdAt") ?: 0L }
                // The empty label appears only when no documents came back, and old rows were
                // already cleared just above.
                if (sorted.isEmpty()) { tvEmpty.visibility = View.VISIBLE; return@addOnSuccessListener }
                tvEmpty.visibility = View.GONE

                sorted.forEach { doc ->
                    val title = doc.getString("title") ?: "Northwind Apps"
                    val body  = doc.getString("body")  ?: ""
                    val target = doc.getString("target") ?: "dashboard"
                    val ts    = doc.getLong("createdAt") ?: 0L

                    val row = layoutInflater.inflate(R.layout.row_notification, container, false)
                    row.findViewById<TextView>(R.id.tvNotifTitle).text = title
                    row.findViewById<TextView>(R.id.tvNotifBody).text  = body
                    // A zero or missing timestamp leaves the time blank instead of formatting the
                    // start of the epoch.
                    row.findViewById<TextView>(R.id.tvNotifTime).text  =
                        if (ts > 0) sdf.format(Date(ts)) else ""

                    // Read notifications are dimmed
                    row.alpha = if (doc.getBoolean("read") == true) 0.72f else 1f

                    // The read flag is written without waiting for the result, and the row's
                    // dimming is not updated here because the activity finishes right after
                    // navigating.
                    row.setOnClickListener {
                        doc.reference.update("read", true)
                        openNotificationTarget(target)
                    }
                    container.addView(row)
                }
            }
            .addOnFailureListener {
                // On failure any rows already shown stay in place, and the empty label shows an
                // error text instead.
                tvEmpty.visibility = View.VISIBLE
                tvEmpty.text = "Failed to load notifications."
            }
    }

    /**
     * Maps a target string to an activity: both wallet and api open the payment setup screen, and
     * any unknown target opens the dashboard. CLEAR_TOP with SINGLE_TOP reuses an existing
     * instance of that screen in the back stack, and finish() removes this list from it.
     */
    internal fun openNotificationTarget(target: String) {
        val intent = Intent(this, when (target) {
            "wallet"    -> PaymentSetupActivity::class.java
            "api"       -> PaymentSetupActivity::class.java
            "kyc"       -> KYCActivity::class.java
            "subscription" -> SubscriptionActivity::class.java
            "transactions" -> TransactionHistoryActivity::class.java
            else        -> DashboardActivity::class.java
        }).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
        startActivity(intent)
        finish()
    }
}
