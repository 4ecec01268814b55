/*
 * Stand-in for the merchant backend (https://merchant-backend.example) and the update server
 * (https://updates.example), which can't be had here: one HTTPS server on 127.0.0.1:443 for both
 * names, told apart by the Host header. It answers from what it is sent and what it keeps, the way
 * the real servers do: payments reported with a merchant's API key become pending transactions in
 * the Firestore stand-in, syncs are recorded, subscription checkouts open a five-minute payment
 * window that no payment ever completes (a billing stand-in reports nothing as paid) and that ends
 * by itself, and the update manifest describes the release published here. The app's fixed URLs
 * stay: the names are pointed at this machine by the settings in pom.xml (stub.args: stubs/hosts,
 * and the key the build makes as the trust store). It runs in the app's process, so it is started
 * inside Robolectric's sandbox.
 */
package com.zendetor.stubs

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object StubServer {
    private val PASSWORD = "changeit".toCharArray()
    private val PLAN_PRICES = mapOf("30d" to 99, "90d" to 280, "365d" to 999)

    private class Checkout(val plan: String, val url: String, val expiresAt: Long)
    private class Release(val manifest: JSONObject, val apkPath: String, val apk: ByteArray)

    private var server: HttpsServer? = null
    private val checkouts = ConcurrentHashMap<String, Checkout>()
    @Volatile private var release: Release? = null
    private val clock = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-server-clock").apply { isDaemon = true } }

    /** How long a checkout link stays payable: five minutes, like the app's own payment window. */
    @Volatile var paymentWindowMs = 5 * 60_000L

    /** The uids of the merchants whose ID token was posted to /api/v1/merchants/sync, in order. */
    val syncedMerchants = CopyOnWriteArrayList<String>()

    @Synchronized
    fun start(keyStore: File = File("target/stub-server.p12")) {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
            start()
        }
    }

    /**
     * Publishes [apk] as the release that the update manifest offers, served from updates.example with
     * its SHA-256, unless the publisher states another [downloadUrl] or [sha256]; null withdraws it.
     */
    fun publish(
        versionCode: Int, versionName: String, apk: ByteArray?, message: String = "Bug fixes and improvements.",
        forceUpdate: Boolean = false, downloadUrl: String? = null, sha256: String? = null,
    ) {
        val path = "/releases/spv-services-$versionCode.apk"
        release = apk?.let {
            Release(
                JSONObject().put("latestVersionCode", versionCode).put("latestVersionName", versionName)
                    .put("message", message).put("forceUpdate", forceUpdate)
                    .put("downloadUrl", downloadUrl ?: "https://updates.example$path")
                    .put("sha256", sha256 ?: MessageDigest.getInstance("SHA-256").digest(it).joinToString("") { b -> "%02x".format(b) }),
                path, it,
            )
        }
    }

    private fun answer(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val route = "${exchange.requestMethod} $host${exchange.requestURI.path}"
        val body = exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }
        val bearer = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val (status, reply) = runCatching {
            when (route) {
                "POST merchant-backend.example/api/v1/mobile/sms-events" -> recordPayment(bearer, JSONObject(body))
                "POST merchant-backend.example/api/v1/merchants/sync" ->
                    withUser(bearer) { user -> syncedMerchants += user.uid; 200 to JSONObject().put("synced", true) }
                "POST merchant-backend.example/api/v1/subscriptions/checkout" ->
                    withUser(bearer) { user -> createCheckout(user.uid, JSONObject(body).optString("plan")) }
                "GET merchant-backend.example/api/v1/subscriptions/status" ->
                    withUser(bearer) { user -> 200 to checkoutStatus(user.uid) }
                "POST merchant-backend.example/api/v1/subscriptions/refresh" -> withUser(bearer) { user -> 200 to expireUnpaid(user.uid) }
                "GET updates.example/api/v1/app-update" -> release?.let { 200 to it.manifest } ?: (404 to error("No release is published."))
                else -> {
                    val apk = release?.takeIf { route == "GET updates.example${it.apkPath}" }?.apk ?: return@runCatching 404 to error("Not found.")
                    exchange.sendResponseHeaders(200, apk.size.toLong())
                    exchange.responseBody.write(apk)
                    return
                }
            }
        }.getOrElse { 400 to error(it.message ?: "Bad request.") }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun recordPayment(apiKey: String, payment: JSONObject): Pair<Int, JSONObject> {
        val db = FirebaseFirestore.getInstance()
        val merchant = db.collection("users").whereEqualTo("apiKey", apiKey).get().result.firstOrNull()
        if (apiKey.isBlank() || merchant == null) return 401 to error("Unknown API key.")
        val transactionId = payment.getString("transactionId")
        val ref = db.collection("transactions").add(
            mapOf(
                "uid" to merchant.id,
                "transactionId" to transactionId,
                "provider" to payment.getString("provider"),
                "amount" to payment.getString("amount"),
                "status" to "pending",
                "timestamp" to System.currentTimeMillis(),
            )
        ).result
        return 201 to JSONObject().put("id", ref.id).put("transactionId", transactionId).put("status", "pending")
    }

    private fun createCheckout(uid: String, plan: String): Pair<Int, JSONObject> {
        val price = PLAN_PRICES[plan] ?: return 400 to error("Unknown plan.")
        val now = System.currentTimeMillis()
        val checkout = Checkout(plan, "https://merchant-backend.example/pay/${UUID.randomUUID()}", now + paymentWindowMs)
        checkouts[uid] = checkout
        // A merchant whose paid plan or trial still runs keeps it while paying for the next one.
        val user = FirebaseFirestore.getInstance().collection("users").document(uid)
        val current = user.get().result
        val running = current.getString("subscriptionStatus") in setOf("active", "trial") &&
            (current.getLong("subscriptionExpiry") ?: 0L) > now
        if (!running) user.set(mapOf("subscriptionStatus" to "pending", "subscriptionPaymentStartedAt" to now), SetOptions.merge())
        clock.schedule({ if (checkouts[uid] === checkout) expireUnpaid(uid) }, paymentWindowMs, TimeUnit.MILLISECONDS)
        return 200 to JSONObject().put("checkoutUrl", checkout.url).put("plan", plan).put("amount", price).put("expiresAt", checkout.expiresAt)
    }

    private fun checkoutStatus(uid: String): JSONObject {
        val checkout = checkouts[uid] ?: return JSONObject().put("status", "none")
        val open = System.currentTimeMillis() < checkout.expiresAt
        return JSONObject().put("status", if (open) "pending" else "expired").put("plan", checkout.plan)
            .put("expiresAt", checkout.expiresAt).put("checkoutUrl", if (open) checkout.url else null)
    }

    /**
     * A payment window that has passed unpaid ends the pending subscription request as expired: when
     * the window closes, by the server's own clock, and again when the app asks for a refresh.
     */
    private fun expireUnpaid(uid: String): JSONObject {
        val status = checkoutStatus(uid)
        val user = FirebaseFirestore.getInstance().collection("users").document(uid)
        if (status.getString("status") == "expired" && user.get().result.getString("subscriptionStatus") == "pending") {
            user.set(mapOf("subscriptionStatus" to "expired"), SetOptions.merge())
        }
        return status
    }

    private fun withUser(idToken: String, handle: (FirebaseUser) -> Pair<Int, JSONObject>) =
        FirebaseAuth.getInstance().userForIdToken(idToken)?.let(handle) ?: (401 to error("Invalid ID token."))

    private fun error(message: String) = JSONObject().put("error", message)
}
