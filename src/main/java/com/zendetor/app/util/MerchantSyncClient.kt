/*
 * Asks the merchant backend to sync the signed-in Firebase user by posting an empty JSON body with
 * the user's ID token. The token arrives asynchronously, the request then runs on an IO coroutine,
 * and any failure is ignored.
 */
package com.zendetor.app.util

import com.google.firebase.auth.FirebaseAuth
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object MerchantSyncClient {
    private const val URL_SYNC = "https://merchant-backend.example/api/v1/merchants/sync"

    fun sync() {
        // With no signed-in user nothing is sent; passing false reuses a cached token while it is
        // still valid.
        val user = FirebaseAuth.getInstance().currentUser ?: return
        user.getIdToken(false).addOnSuccessListener { tokenResult ->
            val token = tokenResult.token ?: return@addOnSuccessListener
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val conn = (URL(URL_SYNC).openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 12000
                        readTimeout = 15000
                        setRequestProperty("Authorization", "Bearer $token")
                        setRequestProperty("Content-Type", "application/json")
                        doOutput = true
                    }
                    // The body is always an empty object, so the identity comes only from the
                    // bearer token.
                    conn.outputStream.use { it.write("{}".toByteArray()) }
                    conn.inputStream?.close()
                    conn.disconnect()
                } catch (_: Exception) {
                    // يتم تجاهل فشل المزامنة.
                }
            }
        }
    }
}
