/*
 * Shows the signed-in user's security settings and keeps them in step with their Firestore users
 * document through a live snapshot listener. loadStatus stores the KYC and subscription fields
 * from each snapshot and rewrites the 2FA and API key texts. Any write to that document, including
 * the one request2fa makes, therefore reaches the screen without a reload. The password button
 * sends a Firebase reset email after a confirmation dialog, and the 2FA button records a pending
 * request for an admin.
 */
package com.zendetor.app.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.zendetor.app.R

class SecurityActivity : BaseActivity() {

    private val auth = FirebaseAuth.getInstance()
    private val db   = FirebaseFirestore.getInstance()
    /**
     * Read fresh on each access, so it follows whichever Firebase user is current at that moment.
     */
    private val uid: String get() = auth.currentUser?.uid ?: ""
    /**
     * These three hold the values from the latest snapshot and keep "none" and 0 until a snapshot
     * of an existing document arrives.
     */
    private var userKycStatus = "none"
    private var userSubStatus = "none"
    private var userSubExpiry = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security)

        try { findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() } } catch (e: Exception) {}
        try { findViewById<LinearLayout>(R.id.btnChangePassword).setOnClickListener { resetPassword() } } catch (e: Exception) {}
        try { findViewById<Button>(R.id.btnRequest2fa).setOnClickListener { request2fa() } } catch (e: Exception) {}
        // The manual API request button is hidden.
        try { findViewById<Button>(R.id.btnRequestNewApi).visibility = View.GONE } catch (e: Exception) {}

        loadStatus()
    }

    private fun loadStatus() {
        // The registration is added to listeners, and every later change to the document runs this
        // block again.
        listeners += db.collection("users").document(uid).addSnapshotListener { snap, _ ->
            snap ?: return@addSnapshotListener
            // A null snapshot (its error argument is ignored) or a missing document leaves the
            // stored fields and both texts unchanged.
            if (!snap.exists()) return@addSnapshotListener

            userKycStatus = snap.getString("kycStatus") ?: "none"
            userSubStatus = snap.getString("subscriptionStatus") ?: "none"
            userSubExpiry = snap.getLong("subscriptionExpiry") ?: 0L

            val tfaRequested = snap.getBoolean("twoFaRequested") ?: false
            val twoFaEnabled = snap.getBoolean("twoFactorEnabled") ?: false
            try {
                // An enabled flag wins over a pending request, so a document with both set to true
                // reads as enabled.
                findViewById<TextView>(R.id.tv2faStatus).text = when {
                    twoFaEnabled    -> "2FA is enabled on your account"
                    tfaRequested    -> "Request sent — awaiting admin approval"
                    else            -> "Request 2FA to be enabled on your account"
                }
            } catch (e: Exception) {}

            val apiStatus = snap.getString("apiStatus") ?: "none"
            // For example, approved KYC with status trial but an expiry already in the past gives
            // false. Because KYC is approved, the API text then falls through to the last branch.
            val subActive = userKycStatus == "approved" &&
                (userSubStatus == "active" || userSubStatus == "trial") &&
                userSubExpiry > System.currentTimeMillis()
            try {
                findViewById<TextView>(R.id.tvNewApiStatus).text = when {
                    subActive && apiStatus == "approved" -> "Your API key is active. Open API Configure to view it securely."
                    subActive                         -> "Your API key is generated automatically when this screen/dashboard refreshes."
                    userKycStatus != "approved"       -> "Complete KYC and activate a subscription to receive an API key automatically."
                    else                              -> "Activate a subscription to receive an API key automatically."
                }
            } catch (e: Exception) {}
        }
    }

    private fun resetPassword() {
        // Returns without showing a dialog when nobody is signed in or the user has no email
        // address.
        val email = auth.currentUser?.email ?: return
        AlertDialog.Builder(this)
            .setTitle("Reset Password")
            .setMessage("Send a password reset link to $email?")
            .setPositiveButton("Send") { _, _ ->
                auth.sendPasswordResetEmail(email)
                    .addOnSuccessListener { Toast.makeText(this, "Reset link sent to $email", Toast.LENGTH_LONG).show() }
                    .addOnFailureListener { Toast.makeText(this, "Unable to send the reset link. Please try again.", Toast.LENGTH_SHORT).show() }
            }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * The update in the batch needs the user document to exist, so if it is missing the whole
     * batch fails and no request is stored. Each tap adds a new security_requests document with a
     * generated id.
     */
    private fun request2fa() {
        // Both writes go in one batch, so the request is recorded whole or not at all, and the
        // toast waits for the outcome.
        db.batch().update(db.collection("users").document(uid), "twoFaRequested", true)
            .set(db.collection("security_requests").document(), hashMapOf(
                "uid" to uid, "type" to "2fa",
                "requestedAt" to System.currentTimeMillis(), "status" to "pending"
            )).commit()
            .addOnSuccessListener { Toast.makeText(this, "2FA request sent to admin!", Toast.LENGTH_SHORT).show() }
            .addOnFailureListener { Toast.makeText(this, "Unable to send the 2FA request. Please try again.", Toast.LENGTH_SHORT).show() }
    }
}
