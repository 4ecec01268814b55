/*
 * Shows the signed-in user's recent transactions whose amount is at or above a per-user threshold.
 * onCreate wires the bottom navigation and then calls loadSettings. loadSettings reads the
 * threshold from the user's document and only then calls loadHighValueTransactions, so the filter
 * always uses the stored value. Rows are built from the newest 100 transactions, filtered on the
 * device. Tapping a row opens a dialog with that row's values.
 */
package com.zendetor.app.ui

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.zendetor.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lists the user's recent transactions whose amount meets the saved high value threshold.
 */
class NotificationSettingsActivity : BaseActivity() {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val uid get() = auth.currentUser?.uid ?: ""
    /**
     * Compared against each transaction amount; loadSettings overwrites it before any transactions
     * are read.
     */
    var threshold = 10_000.0  // default

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_settings)
        findViewById<LinearLayout>(R.id.navDashboard).setOnClickListener { navigateTab(DashboardActivity::class.java) }
        findViewById<LinearLayout>(R.id.navPayments).setOnClickListener { navigateTab(TransactionHistoryActivity::class.java) }
        findViewById<LinearLayout>(R.id.navAccount).setOnClickListener { navigateTab(ProfileActivity::class.java) }
        loadSettings()
    }
    private fun navigateTab(target: Class<*>) {
        val intent = Intent(this, target)
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target tab and drops the
        // activities above it. finish() then removes this screen, so switching tabs does not stack
        // screens.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }

    private fun loadSettings() {
        // Transactions are loaded only inside this success callback. If the user read fails,
        // nothing is loaded and the list stays as laid out.
        db.collection("users").document(uid).get().addOnSuccessListener { doc ->
            threshold = doc?.getDouble("highValueThreshold") ?: 10_000.0
            loadHighValueTransactions()
        }
    }

    private fun loadHighValueTransactions() {
        val container = findViewById<LinearLayout>(R.id.containerHighValue)
        val tvCount = findViewById<TextView>(R.id.tvEntryCount)

        // Only the latest 100 transactions by timestamp are fetched, and the threshold filter runs
        // after that. A high value entry older than those 100 is not listed, and fewer than 100
        // rows may appear.
        db.collection("transactions").whereEqualTo("uid", uid)
            .orderBy("timestamp", Query.Direction.DESCENDING).limit(100).get()
            .addOnSuccessListener { snap ->
                container.removeAllViews()
                val highValue = snap.filter { doc ->
                    val amt = doc.getString("amount")?.toDoubleOrNull() ?: 0.0
                    amt >= threshold
                }
                if (highValue.isEmpty()) {
                    tvCount.text = "No high value transactions yet."
                    return@addOnSuccessListener
                }
                tvCount.text = "Showing ${highValue.size} high value entries"
                val inflater = android.view.LayoutInflater.from(this)
                val sdf = SimpleDateFormat("MMM d, HH:mm", Locale.getDefault())
                for (doc in highValue) {
                    val view = inflater.inflate(R.layout.row_transaction, container, false)
                    // Falls back to the Firestore document id when no transactionId field is set.
                    val txnId = doc.getString("transactionId") ?: doc.id
                    val method = doc.getString("provider") ?: "--"
                    val amount = doc.getString("amount")?.toDoubleOrNull() ?: 0.0
                    val ts = doc.getLong("timestamp") ?: 0L
                    val status = doc.getString("status") ?: "pending"

                    view.findViewById<TextView>(R.id.tvTxnId).text = txnId
                    view.findViewById<TextView>(R.id.tvTxnDate).text =
                        if (ts > 0) sdf.format(Date(ts)) else "--"
                    view.findViewById<TextView>(R.id.tvTxnMethod).text = method
                    // toInt() truncates, so 12500.75 shows as ৳12500.
                    view.findViewById<TextView>(R.id.tvTxnAmount).text = "৳${amount.toInt()}"
                    // Every listed row is high value, so its flag bar is shown
                    view.findViewById<android.view.View>(R.id.flagBar).visibility = android.view.View.VISIBLE
                    // Any status other than approved or rejected, including the "pending" default
                    // for a missing field, gets the pending icon.
                    val iconRes = when (status) {
                        "approved" -> R.drawable.ic_check_circle
                        "rejected" -> R.drawable.ic_close_circle
                        else       -> R.drawable.ic_pending
                    }
                    view.findViewById<ImageView>(R.id.ivTxnStatus).setImageResource(iconRes)
                    // Each row's listener captures that row's own values, so the dialog shows the
                    // tapped entry.
                    view.setOnClickListener { showDetailDialog(txnId, method, amount, status) }
                    container.addView(view)
                }
            }
            .addOnFailureListener { tvCount.text = "Unable to load notification settings." }
    }

    /**
     * replaceFirstChar capitalises only the first letter, so "approved" is shown as "Approved".
     */
    fun showDetailDialog(txnId: String, provider: String, amount: Double, status: String) {
        val msg = "Transaction ID: $txnId\nProvider: $provider\nAmount: ৳${amount.toInt()}\nStatus: ${status.replaceFirstChar { it.uppercase() }}"
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Transaction Details").setMessage(msg)
            .setPositiveButton("Close", null).show()
    }
}
