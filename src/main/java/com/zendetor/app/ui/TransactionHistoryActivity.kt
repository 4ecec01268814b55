package com.zendetor.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.zendetor.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The signed-in user's transactions, newest first, under Success, Pending and Rejected tabs. Rows
 * whose amount is at or above the user's high value threshold are flagged.
 */
class TransactionHistoryActivity : BaseActivity() {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val uid get() = auth.currentUser?.uid ?: ""
    private var threshold = 10_000.0
    private var transactions: List<QueryDocumentSnapshot> = emptyList()
    private val tabs = listOf(R.id.tabSuccess, R.id.tabPending, R.id.tabRejected)
    private var selectedTab = R.id.tabSuccess

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_history)
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        for (tab in tabs) {
            findViewById<TextView>(tab).setOnClickListener { selectedTab = tab; render() }
        }
        findViewById<LinearLayout>(R.id.navDashboard).setOnClickListener { navigateTab(DashboardActivity::class.java) }
        findViewById<LinearLayout>(R.id.navAlerts).setOnClickListener { navigateTab(NotificationSettingsActivity::class.java) }
        findViewById<LinearLayout>(R.id.navAccount).setOnClickListener { navigateTab(ProfileActivity::class.java) }
        render()
        db.collection("users").document(uid).get().addOnSuccessListener { doc ->
            threshold = doc?.getDouble("highValueThreshold") ?: 10_000.0
            listeners += db.collection("transactions").whereEqualTo("uid", uid)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .addSnapshotListener { snap, _ ->
                    if (snap == null) return@addSnapshotListener
                    transactions = snap.toList()
                    render()
                }
        }
    }

    private fun navigateTab(target: Class<*>) {
        startActivity(Intent(this, target).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    private fun render() {
        for (tab in tabs) {
            findViewById<TextView>(tab).setBackgroundResource(
                if (tab == selectedTab) R.drawable.bg_tab_selected else R.drawable.bg_tab_unselected
            )
        }
        // As on the dashboard, any status other than approved or rejected counts as pending.
        val shown = transactions.filter { doc ->
            when (doc.getString("status") ?: "pending") {
                "approved" -> selectedTab == R.id.tabSuccess
                "rejected" -> selectedTab == R.id.tabRejected
                else -> selectedTab == R.id.tabPending
            }
        }
        findViewById<TextView>(R.id.tvEntryCount).text =
            if (shown.isEmpty()) "No transactions yet." else "Showing ${shown.size} transactions"
        val container = findViewById<LinearLayout>(R.id.containerTransactions)
        container.removeAllViews()
        val sdf = SimpleDateFormat("MMM d, HH:mm", Locale.getDefault())
        for (doc in shown) {
            val view = layoutInflater.inflate(R.layout.row_transaction, container, false)
            val amount = doc.getString("amount")?.toDoubleOrNull() ?: 0.0
            val ts = doc.getLong("timestamp") ?: 0L
            view.findViewById<TextView>(R.id.tvTxnId).text = doc.getString("transactionId") ?: doc.id
            view.findViewById<TextView>(R.id.tvTxnDate).text = if (ts > 0) sdf.format(Date(ts)) else "--"
            view.findViewById<TextView>(R.id.tvTxnMethod).text = doc.getString("provider") ?: "--"
            view.findViewById<TextView>(R.id.tvTxnAmount).text = "৳${amount.toInt()}"
            view.findViewById<View>(R.id.flagBar).visibility = if (amount >= threshold) View.VISIBLE else View.GONE
            view.findViewById<ImageView>(R.id.ivTxnStatus).setImageResource(
                when (doc.getString("status")) {
                    "approved" -> R.drawable.ic_check_circle
                    "rejected" -> R.drawable.ic_close_circle
                    else -> R.drawable.ic_pending
                }
            )
            container.addView(view)
        }
    }
}
