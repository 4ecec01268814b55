package com.zendetor.app.util

import android.os.Handler
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Paid subscriptions through the merchant backend, authorised by the signed-in user's ID token: a
 * checkout link for a plan, the status of the pending payment, and a re-check of that payment.
 * Requests run on the IO dispatcher and every result is delivered on the main thread; any failure
 * gives null.
 */
object SubscriptionPaymentClient {
    private const val BASE_URL = "https://merchant-backend.example/api/v1/subscriptions"
    private val mainHandler = Handler(Looper.getMainLooper())

    fun createCheckout(plan: String, onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        request("POST", "/checkout", JSONObject().put("plan", plan)) { json ->
            val url = json?.optString("checkoutUrl").orEmpty()
            if (url.startsWith("https://")) onSuccess(url)
            else onError("Couldn't create a payment link. Please try again.")
        }
    }

    fun fetchStatus(callback: (JSONObject?) -> Unit) = request("GET", "/status", null, callback)

    /** Asks the backend to re-check the pending payment; the outcome reaches the user document. */
    fun refreshPendingSubscriptionStatus() = request("POST", "/refresh", JSONObject()) {}

    private fun request(method: String, path: String, body: JSONObject?, onResult: (JSONObject?) -> Unit) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            mainHandler.post { onResult(null) }
            return
        }
        user.getIdToken(false).addOnSuccessListener { tokenResult ->
            val token = tokenResult.token ?: return@addOnSuccessListener onResult(null)
            CoroutineScope(Dispatchers.IO).launch {
                val json = runCatching {
                    val conn = (URL(BASE_URL + path).openConnection() as HttpsURLConnection).apply {
                        requestMethod = method
                        connectTimeout = 12000
                        readTimeout = 15000
                        setRequestProperty("Authorization", "Bearer $token")
                        setRequestProperty("Accept", "application/json")
                    }
                    try {
                        if (body != null) {
                            conn.doOutput = true
                            conn.setRequestProperty("Content-Type", "application/json")
                            conn.outputStream.use { it.write(body.toString().toByteArray()) }
                        }
                        JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                    } finally {
                        conn.disconnect()
                    }
                }.getOrNull()
                mainHandler.post { onResult(json) }
            }
        }.addOnFailureListener { onResult(null) }
    }
}
