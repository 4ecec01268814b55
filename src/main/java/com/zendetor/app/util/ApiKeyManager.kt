/*
 * Issues or returns a per-user access key stored on the user's document in the Firestore
 * collection "users". The read and the write happen in one transaction, so an existing key is
 * reused. A new key is written only when KYC is approved, the subscription status is active or
 * trial, and the expiry lies in the future. The callback gets the key, or null in all other cases.
 */
package com.zendetor.app.util

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.security.SecureRandom

object ApiKeyManager {
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val random = SecureRandom()

    fun ensureForCurrentUser(onComplete: ((String?) -> Unit)? = null) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            onComplete?.invoke(null)
            return
        }
        val uid = user.uid ?: run {
            onComplete?.invoke(null)
            return
        }
        val db = FirebaseFirestore.getInstance()
        // Firestore may rerun this block on contention, generating a fresh key each attempt; only
        // the committed one reaches the callback.
        db.runTransaction { tx ->
            val ref = db.collection("users").document(uid)
            val snap = tx.get(ref)
            // A missing user document yields null without writing anything.
            if (!snap.exists()) return@runTransaction null
            val existingKey = snap.getString("apiKey")
            if (!existingKey.isNullOrBlank()) {
                return@runTransaction existingKey
            }

            val approved = snap.getString("kycStatus") == "approved"
            val status = snap.getString("subscriptionStatus") ?: "none"
            // A missing expiry defaults to 0, which always fails the notExpired test below.
            val expiry = snap.getLong("subscriptionExpiry") ?: 0L
            val activeOrTrial = status == "active" || status == "trial"
            val notExpired = expiry > System.currentTimeMillis()
            if (!approved || !activeOrTrial || !notExpired) {
                return@runTransaction null
            }

            val apiKey = generateKey()
            tx.update(
                ref,
                mapOf(
                    "apiKey" to apiKey,
                    "apiStatus" to "approved",
                    "apiIssuedAt" to System.currentTimeMillis(),
                ),
            )
            apiKey
        }.addOnSuccessListener { key ->
            onComplete?.invoke(key)
        }.addOnFailureListener {
            // Any transaction failure is reported the same way as ineligibility: null.
            onComplete?.invoke(null)
        }
    }

    private fun generateKey(): String {
        // Produces keys like "SPV-XXXXXXXX-XXXXXXXX": 16 random symbols at 5 bits each, 80 bits in
        // total.
        return "SPV-${segment(8)}-${segment(8)}"
    }

    private fun segment(length: Int): String {
        val sb = StringBuilder(length)
        repeat(length) {
            sb.append(ALPHABET[random.nextInt(ALPHABET.length)])
        }
        return sb.toString()
    }
}
