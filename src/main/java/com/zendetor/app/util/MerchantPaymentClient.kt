/*
 * Posts a payment's transaction ID, provider and amount as JSON to the merchant backend,
 * authorized by an API key, on a background IO coroutine. The call returns at once, and any
 * failure is swallowed, so callers get neither a result nor an error.
 */
package com.zendetor.app.util

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

object MerchantPaymentClient {
    private const val URL_REPORT = "https://merchant-backend.example/api/v1/mobile/sms-events"

    fun reportPaymentSms(transaction: PaymentTransaction, apiKey: String) {
        // A blank key skips the request entirely, so nothing is sent without credentials.
        if (apiKey.isBlank()) return

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = URL(URL_REPORT)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 12000
                conn.readTimeout = 15000
                conn.doOutput = true
                conn.setRequestProperty("Authorization", "Bearer $apiKey")
                conn.setRequestProperty("Content-Type", "application/json")

                // Only these three fields go out; sender and rawMessage are not included.
                val body = JSONObject()
                    .put("transactionId", transaction.transactionId)
                    .put("provider", transaction.provider)
                    .put("amount", transaction.amount)
                    .toString()

                // Opening the input stream afterwards completes the exchange; a 4xx or 5xx reply
                // makes it throw, which ends in the silent catch.
                conn.outputStream.use { os ->
                    os.write(body.toByteArray())
                }

                // Consume response
                conn.inputStream?.close()
                conn.disconnect()
            } catch (e: Exception) {
                // لا نريد إيقاف التطبيق عند فشل الإرسال.
            }
        }
    }
}
