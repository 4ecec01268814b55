/*
 * Stores in-app notifications as documents in the Firestore notifications collection, either for a
 * given uid or for the signed-in user.
 */
package com.zendetor.app.util

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

object NotificationHelper {
    fun save(uid: String, title: String, body: String, target: String = "dashboard") {
        if (uid.isBlank()) return
        val db = FirebaseFirestore.getInstance()
        // add creates a document with a generated ID and does not wait for the write; read starts
        // as false, and createdAt is in epoch milliseconds.
        db.collection("notifications").add(
            hashMapOf(
                "uid" to uid,
                "title" to title,
                "body" to body,
                "target" to target,
                "createdAt" to System.currentTimeMillis(),
                "read" to false
            )
        )
    }

    fun saveForCurrentUser(title: String, body: String, target: String = "dashboard") {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        save(uid, title, body, target)
    }
}
