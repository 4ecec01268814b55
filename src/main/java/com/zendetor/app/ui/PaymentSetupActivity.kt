/*
 * Lets the signed-in merchant save payout wallet numbers, see whether API access is unlocked,
 * reveal and copy the API key, and copy the merchant ID and endpoint. onCreate wires the buttons
 * and then calls loadConfig, which attaches a Firestore snapshot listener on users/{uid}. Each
 * snapshot refreshes the saved* fields, the form, the checkboxes and the API section.
 * saveWalletNumbers compares the form against those saved* fields. The first save writes straight
 * to the user document; later edits become a pending document in wallet_change_requests. The key
 * is shown only after strong biometric or device-credential authentication.
 */
package com.zendetor.app.ui

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.zendetor.app.R
import com.zendetor.app.util.ApiKeyManager
import com.zendetor.app.util.MerchantSyncClient

@Suppress("DEPRECATION")
class PaymentSetupActivity : BaseActivity() {

    /**
     * Both handles are taken once, when the activity is constructed.
     */
    private val auth = FirebaseAuth.getInstance()
    private val db   = FirebaseFirestore.getInstance()
    /**
     * Re-read on every access, so it follows the current sign-in; with no signed-in user it yields
     * an empty string.
     */
    private val uid  get() = auth.currentUser?.uid ?: ""

    /**
     * Both the eye toggle and copyApiKey read this flag, so the key can be copied only while it is
     * on screen.
     */
    private var apiKeyRevealed = false
    /**
     * Filled only by the eligible-with-key branch of loadConfig; it stays empty until that branch
     * has run.
     */
    private var realApiKey = ""
    private val docsUrl = "https://api-guide.example/api-configure.html"
    private var kycStatus = "none"
    /**
     * Chooses between the one-time direct save and the change-request path in saveWalletNumbers.
     */
    private var walletsAlreadySet = false
    /**
     * These mirror the last snapshot's wallet numbers, so a resubmission can be recognised as
     * unchanged.
     */
    private var savedBkash = ""
    private var savedNagad = ""
    private var savedRocket = ""

    /**
     * These start as true to match the defaults loadConfig uses when an enabled flag is missing
     * from the document.
     */
    private var savedBkashEnabled = true
    private var savedNagadEnabled = true
    private var savedRocketEnabled = true

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_setup)
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        // Self-service API-key request button is hidden.
        findViewById<Button>(R.id.btnRequestApi).visibility = View.GONE

        // The copy button stays hidden until showApiKey makes it visible.
        findViewById<Button>(R.id.btnCopyApi).setOnClickListener { copyApiKey() }
        findViewById<Button>(R.id.btnCopyEndpoint).setOnClickListener {
            copyText(findViewById<TextView>(R.id.tvApiEndpoint).text.toString(), "API endpoint copied!")
        }
        val merchantId = findViewById<TextView>(R.id.tvMerchantId)
        merchantId.setOnClickListener {
            // This strips the label that loadConfig writes, so "Merchant ID: SPV-ABCD1234" is
            // copied as "SPV-ABCD1234".
            copyText(merchantId.text.toString().removePrefix("Merchant ID: "), "Merchant ID copied!")
        }

        findViewById<Button>(R.id.btnSaveWallets).setOnClickListener { saveWalletNumbers() }
        findViewById<ImageView>(R.id.btnShowApiKey).setOnClickListener { revealApiKeyWithBiometric() }
        findViewById<LinearLayout>(R.id.btnViewDocs).setOnClickListener {
            startActivity(Intent(this, DocsWebViewActivity::class.java).putExtra("url", docsUrl))
        }

        // This runs last, after every click listener exists; snapshots may arrive at any later
        // time.
        loadConfig()
    }

    @SuppressLint("SetTextI18n")
    private fun saveWalletNumbers() {
        // Trimming makes whitespace-only input count as blank and keeps the comparison with the
        // saved values exact.
        val wB   = findViewById<EditText>(R.id.etWalletBkash).text.toString().trim()
        val wN   = findViewById<EditText>(R.id.etWalletNagad).text.toString().trim()
        val wR   = findViewById<EditText>(R.id.etWalletRocket).text.toString().trim()
        val cbB  = findViewById<CheckBox>(R.id.cbWalletBkash).isChecked
        val cbN  = findViewById<CheckBox>(R.id.cbWalletNagad).isChecked
        val cbR  = findViewById<CheckBox>(R.id.cbWalletRocket).isChecked

        // Must have at least one wallet number entered
        if (wB.isBlank() && wN.isBlank() && wR.isBlank()) {
            Toast.makeText(
                this,
                "Add at least one payout wallet number.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // This flag comes from the latest snapshot, or from a successful first save in this
        // session.
        if (walletsAlreadySet) {
            // Checkbox states count too, so toggling only an enabled box is a change that still
            // needs a request.
            val unchanged =
                wB == savedBkash &&
                        wN == savedNagad &&
                        wR == savedRocket &&
                        cbB == savedBkashEnabled &&
                        cbN == savedNagadEnabled &&
                        cbR == savedRocketEnabled

            if (unchanged) {
                Toast.makeText(this, "No wallet changes to submit.", Toast.LENGTH_SHORT).show()
                return
            }

            // Confirming adds a new request document and leaves the user document untouched.
            // requestedAt is device-clock milliseconds. Each confirmed tap adds another request,
            // even with the same numbers.
            AlertDialog.Builder(this)
                .setTitle("Wallet Change Request")
                .setMessage(
                    "Your wallet numbers are already set. To change them, a request will " +
                            "be sent to admin for approval.\n\n" +
                            "New numbers will be applied only after admin verifies your request.\n\n" +
                            "Continue?"
                )
                .setPositiveButton("Send Request") { _, _ ->
                    db.collection("wallet_change_requests").add(
                        hashMapOf(
                            "uid" to uid,
                            "walletBkash" to wB,
                            "walletNagad" to wN,
                            "walletRocket" to wR,
                            "bkashEnabled" to cbB,
                            "nagadEnabled" to cbN,
                            "rocketEnabled" to cbR,
                            "status" to "pending",
                            "requestedAt" to System.currentTimeMillis()
                        )
                    ).addOnSuccessListener {
                        Toast.makeText(
                            this,
                            "Change request sent to admin for approval.",
                            Toast.LENGTH_LONG
                        ).show()
                    }.addOnFailureListener {
                        Toast.makeText(this, "Unable to save wallet settings. Please try again.", Toast.LENGTH_SHORT).show()
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        } else {
            // First-time save — one time only
            db.collection("users").document(uid).set(
                hashMapOf(
                    "walletBkash" to wB,
                    "walletNagad" to wN,
                    "walletRocket" to wR,
                    "walletBkashEnabled" to cbB,
                    "walletNagadEnabled" to cbN,
                    "walletRocketEnabled" to cbR,
                    "walletsSet" to true
                ),
                SetOptions.merge()
            ).addOnSuccessListener {
                // Set locally at once, so a second tap before the next snapshot already takes the
                // request path.
                walletsAlreadySet = true
                MerchantSyncClient.sync()
                Toast.makeText(
                    this,
                    "Wallet numbers saved and synced to your payment page!",
                    Toast.LENGTH_SHORT
                ).show()
            }.addOnFailureListener {
                Toast.makeText(this, "Unable to save wallet settings. Please try again.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun loadConfig() {
        // The registration is added to listeners. The callback runs for the first read and for
        // every later change. If the snapshot is null (as on an error) or the document does not
        // exist, it returns and the screen keeps its current state.
        listeners += db.collection("users").document(uid).addSnapshotListener { snap, _ ->
            if (snap == null || !snap.exists()) return@addSnapshotListener

            kycStatus = snap.getString("kycStatus") ?: "none"
            val wB         = snap.getString("walletBkash") ?: ""
            val wN         = snap.getString("walletNagad") ?: ""
            val wR         = snap.getString("walletRocket") ?: ""

            // Any non-blank stored number also counts as set, so a document that has numbers but
            // no walletsSet flag still takes the request path.
            walletsAlreadySet = snap.getBoolean("walletsSet") == true || wB.isNotBlank() || wN.isNotBlank() || wR.isNotBlank()

            savedBkash = wB
            savedNagad = wN
            savedRocket = wR
            savedBkashEnabled = snap.getBoolean("walletBkashEnabled") ?: true
            savedNagadEnabled = snap.getBoolean("walletNagadEnabled") ?: true
            savedRocketEnabled = snap.getBoolean("walletRocketEnabled") ?: true

            // The ID is derived from the uid: its first 8 characters, upper-cased and prefixed.
            // For example, uid "abcdef123xyz" becomes "SPV-ABCDEF12".
            try { findViewById<TextView>(R.id.tvMerchantId).text = "Merchant ID: SPV-${uid.take(8).uppercase()}" } catch (_: Exception) {}
            try {
                // Every snapshot overwrites the fields, so edits the user has not yet saved are
                // replaced when the document changes.
                findViewById<EditText>(R.id.etWalletBkash).setText(wB)
                findViewById<EditText>(R.id.etWalletNagad).setText(wN)
                findViewById<EditText>(R.id.etWalletRocket).setText(wR)
                val btnSave   = findViewById<Button>(R.id.btnSaveWallets)
                val notice    = findViewById<LinearLayout>(R.id.layoutWalletNotice)
                val noticeTxt = findViewById<TextView>(R.id.tvWalletNotice)
                // The notice is always shown; only its text and the button label depend on
                // walletsAlreadySet.
                notice.visibility = View.VISIBLE
                if (walletsAlreadySet) {
                    btnSave.text = "Request Wallet Change"
                    noticeTxt.text = "Payout wallet numbers are already saved. Any change will be sent to admin for approval before it becomes active."
                } else {
                    btnSave.text = "Save Wallet Numbers"
                    noticeTxt.text = "You can save payout wallet numbers once. Later changes require admin approval."
                }
            } catch (_: Exception) {}

            // These run outside the try block, so a missing checkbox view would throw here.
            findViewById<CheckBox>(R.id.cbWalletBkash).isChecked = savedBkashEnabled
            findViewById<CheckBox>(R.id.cbWalletNagad).isChecked = savedNagadEnabled
            findViewById<CheckBox>(R.id.cbWalletRocket).isChecked = savedRocketEnabled

            // Read existing key from Firestore
            val keyFromDb = snap.getString("apiKey")

            // Access needs status "active" or "trial" and an expiry in the future, in epoch
            // milliseconds. With a missing expiry (0), a trial reads as not active.
            val subStatus = snap.getString("subscriptionStatus") ?: "none"
            val subExpiry = snap.getLong("subscriptionExpiry") ?: 0L
            val hasActiveSub = (subStatus == "active" || subStatus == "trial") && subExpiry > System.currentTimeMillis()
            val apiProductionEligible = kycStatus == "approved" && hasActiveSub

            // ApiKeyManager is asked for a key only when the user is eligible and has none stored;
            // until one appears, the else branch below shows "Preparing".
            if (apiProductionEligible && keyFromDb.isNullOrBlank()) {
                ApiKeyManager.ensureForCurrentUser()
            }

            // This runs on every snapshot that meets both conditions, not just once.
            if (kycStatus == "approved" && walletsAlreadySet) {
                MerchantSyncClient.sync()
            }

            val statusTv   = findViewById<TextView>(R.id.tvApiStatus)
            val keyLayout  = findViewById<LinearLayout>(R.id.layoutApiKey)
            val btnRequest = findViewById<Button>(R.id.btnRequestApi)

            // Self-service API key request stays hidden.
            btnRequest.visibility = View.GONE

            // The branches are checked in order. A stored key is shown only when eligible; KYC is
            // reported before subscription. The else case is eligible but without a key yet.
            when {
                apiProductionEligible && !keyFromDb.isNullOrBlank() -> {
                    keyLayout.visibility = View.VISIBLE
                    statusTv.text = "API Active — protected by device authentication"
                    // Every eligible snapshot re-masks the key and hides copy, even if it was
                    // revealed a moment ago.
                    realApiKey = keyFromDb
                    apiKeyRevealed = false
                    findViewById<TextView>(R.id.tvApiKey).text = "•••• •••• •••• •••• ••••"
                    findViewById<ImageView>(R.id.btnShowApiKey).setImageResource(R.drawable.ic_eye)
                    findViewById<Button>(R.id.btnCopyApi).visibility = View.GONE
                }
                kycStatus != "approved" -> {
                    keyLayout.visibility = View.GONE
                    statusTv.text = "Complete KYC to unlock your automatic API key"
                }
                !hasActiveSub -> {
                    keyLayout.visibility = View.GONE
                    statusTv.text = "An active subscription is required for API access"
                }
                else -> {
                    keyLayout.visibility = View.GONE
                    statusTv.text = "Preparing your API key…"
                }
            }
        }

    }


    @Suppress("DEPRECATION")
    private fun revealApiKeyWithBiometric() {
        // Hiding needs no authentication; a revealed key is masked again with one tap.
        if (apiKeyRevealed) {
            apiKeyRevealed = false
            findViewById<TextView>(R.id.tvApiKey).text = "• • • • • • • • • • • • • • • •"
            findViewById<ImageView>(R.id.btnShowApiKey).setImageResource(R.drawable.ic_eye)
            findViewById<Button>(R.id.btnCopyApi).visibility = View.GONE
            return
        }

        val biometricManager = androidx.biometric.BiometricManager.from(this)
        // Either a strong biometric or the device PIN, pattern or password may satisfy the prompt.
        val authenticators =
            androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL

        // If no allowed method is enrolled or available, a dialog explains this and nothing is
        // revealed.
        if (biometricManager.canAuthenticate(authenticators) !=
            androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS
        ) {
            AlertDialog.Builder(this)
                .setTitle("Device authentication required")
                .setMessage("Set up a device PIN, password, fingerprint or face unlock to view your API key securely.")
                .setPositiveButton("OK", null)
                .show()
            return
        }

        // The main executor delivers the callbacks on the UI thread, where they can touch views.
        val executor = ContextCompat.getMainExecutor(this)
        val prompt = androidx.biometric.BiometricPrompt(
            this,
            executor,
            object : androidx.biometric.BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: androidx.biometric.BiometricPrompt.AuthenticationResult) {
                    showApiKey()
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // A cancel or a tap on the negative button closes the prompt silently; other
                    // errors show a toast.
                    if (errorCode != androidx.biometric.BiometricPrompt.ERROR_USER_CANCELED &&
                        errorCode != androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        Toast.makeText(this@PaymentSetupActivity, "Device authentication was not completed.", Toast.LENGTH_SHORT).show()
                    }
                }
                // Called for each rejected attempt while the prompt stays open, so several toasts
                // can appear.
                override fun onAuthenticationFailed() {
                    Toast.makeText(this@PaymentSetupActivity, "Authentication failed", Toast.LENGTH_SHORT).show()
                }
            }
        )

        val promptInfo = androidx.biometric.BiometricPrompt.PromptInfo.Builder()
            .setTitle("Authenticate to reveal API Key")
            .setSubtitle("Use your fingerprint, face or PIN to view your API key")
            .setAllowedAuthenticators(authenticators)
            .build()

        prompt.authenticate(promptInfo)
    }

    /**
     * Called only from the success callback. It shows whatever realApiKey holds at that moment.
     */
    private fun showApiKey() {
        apiKeyRevealed = true
        findViewById<TextView>(R.id.tvApiKey).text = realApiKey
        findViewById<ImageView>(R.id.btnShowApiKey).setImageResource(R.drawable.ic_eye_off)
        findViewById<Button>(R.id.btnCopyApi).visibility = View.VISIBLE
    }

    private fun copyApiKey() {
        if (!apiKeyRevealed) return
        copyText(realApiKey, "API key copied!")
    }

    private fun copyText(value: String, message: String) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The value is copied as plain text under a fixed clip label, whatever is being copied.
        cm.setPrimaryClip(ClipData.newPlainText("SPV", value))
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

}
