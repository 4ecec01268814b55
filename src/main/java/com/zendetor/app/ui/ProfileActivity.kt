package com.zendetor.app.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.zendetor.app.R
import com.zendetor.app.service.SmsListenerService

class ProfileActivity : BaseActivity() {

    /**
     * The uid is read on each access rather than cached, so it follows the current sign-in state.
     */
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val uid get() = auth.currentUser?.uid ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        // The logout view may be a LinearLayout or a Button depending on the layout, so both casts
        // are tried and the one that fails is swallowed.
        try { findViewById<LinearLayout>(R.id.btnLogout).setOnClickListener { logout() } } catch (_: Exception) {}
        try {
            findViewById<Button>(R.id.btnLogout).setOnClickListener { logout() }
        } catch (_: Exception) {}

        // 3-dot menu
        findViewById<ImageView>(R.id.btnMoreMenu).setOnClickListener { showAccountMenu(it) }

        // Update Information
        try { findViewById<TextView>(R.id.btnUpdateInfo)?.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        } } catch (_: Exception) {}

        // Manage Subscription
        try { findViewById<LinearLayout>(R.id.btnProfileSubscription).setOnClickListener {
            startActivity(Intent(this, SubscriptionActivity::class.java))
        } } catch (_: Exception) {}

        // Bottom nav
        try { findViewById<LinearLayout>(R.id.navDashboard).setOnClickListener {
            navigateTab(DashboardActivity::class.java)
        } } catch (_: Exception) {}
        try { findViewById<LinearLayout>(R.id.navPayments).setOnClickListener {
            navigateTab(TransactionHistoryActivity::class.java)
        } } catch (_: Exception) {}
        try { findViewById<LinearLayout>(R.id.navAlerts).setOnClickListener {
            navigateTab(NotificationSettingsActivity::class.java)
        } } catch (_: Exception) {}

        try {
            findViewById<TextView>(R.id.tvAppVersion)?.text = "Version 1.2.8 \u00b7 SPV Services"
        } catch (_: Exception) {}

        loadProfile()
    }

    private fun navigateTab(target: Class<*>) {
        val intent = Intent(this, target).apply {
            // CLEAR_TOP with SINGLE_TOP reuses an existing tab instance instead of stacking a new
            // one; finishing this screen keeps the tabs from piling up in the back stack.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(intent)
        finish()
    }

    private fun showAccountMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        popup.menuInflater.inflate(R.menu.menu_account, popup.menu)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menuApiConfigure -> startActivity(Intent(this, PaymentSetupActivity::class.java))
                R.id.menuSettings     -> startActivity(Intent(this, SettingsActivity::class.java))
                R.id.menuSecurity     -> startActivity(Intent(this, SecurityActivity::class.java))
                R.id.menuAboutUs      -> startActivity(Intent(this, AboutUsActivity::class.java))
            }
            true
        }
        popup.show()
    }

    private fun loadProfile() {
        // The listener stays registered for the activity's lifetime and fires again on every
        // change to the user document, so the header, badges and avatar refresh live. An empty uid
        // when signed out points at a document id that is not valid, and errors are ignored; a
        // null or missing snapshot leaves the current views untouched.
        listeners += db.collection("users").document(uid).addSnapshotListener { snap, _ ->
            if (snap == null || !snap.exists()) return@addSnapshotListener

            val name = snap.getString("name") ?: snap.getString("displayName") ?: ""
            val email = snap.getString("email") ?: auth.currentUser?.email ?: ""
            val phone = snap.getString("phone") ?: ""
            val nationality = snap.getString("nationality") ?: "Bangladesh"
            val logoDataUrl = snap.getString("brandLogoDataUrl")
            val logoUri = snap.getString("brandLogoUri")
            val kycStatus = snap.getString("kycStatus") ?: "none"
            val subStatus = snap.getString("subscriptionStatus") ?: "none"
            val subExpiry = snap.getLong("subscriptionExpiry") ?: 0L

            try { findViewById<TextView>(R.id.tvProfileName).text = name.ifEmpty { "Merchant" } } catch (_: Exception) {}
            try { findViewById<TextView>(R.id.tvProfileEmail).text = email } catch (_: Exception) {}
            try { findViewById<TextView>(R.id.tvFullName).text = name.ifEmpty { "Not provided" } } catch (_: Exception) {}
            try { findViewById<TextView>(R.id.tvPhone).text = phone.ifEmpty { "Not provided" } } catch (_: Exception) {}
            try { findViewById<TextView>(R.id.tvNationality).text = nationality } catch (_: Exception) {}

            val now = System.currentTimeMillis()
            // Pro needs both an active or trial status and an expiry still in the future; a
            // missing expiry reads as 0, so it never counts as Pro.
            val isPro = (subStatus == "active" || subStatus == "trial") && subExpiry > now
            try { findViewById<TextView>(R.id.badgeVerified).visibility = if (kycStatus == "approved") View.VISIBLE else View.GONE } catch (_: Exception) {}
            try { findViewById<TextView>(R.id.badgePro).visibility = if (isPro) View.VISIBLE else View.GONE } catch (_: Exception) {}

            loadAvatar(logoDataUrl, logoUri)
        }
    }

    private fun loadAvatar(logoDataUrl: String?, logoUri: String?) {
        val iv = try { findViewById<ImageView>(R.id.ivAvatar) } catch (_: Exception) { return }
        if (logoDataUrl.isNullOrEmpty() && logoUri.isNullOrEmpty()) {
            iv.setImageResource(R.drawable.ic_person)
            iv.setPadding(24, 24, 24, 24)
            iv.imageTintList = android.content.res.ColorStateList.valueOf(
                androidx.core.content.ContextCompat.getColor(this, R.color.primary))
            iv.scaleType = ImageView.ScaleType.FIT_CENTER
            return
        }
        try {
            // A data URL takes priority over the URI. The base64 payload follows the "base64,"
            // marker, and without that marker an empty string is decoded, which gives no bitmap
            // and keeps the existing image.
            val bmp: Bitmap? = if (!logoDataUrl.isNullOrBlank() && logoDataUrl.startsWith("data:image/")) {
                val b64 = logoDataUrl.substringAfter("base64,", "")
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } else {
                // When the data URL is unusable and no URI exists, this throws so the catch below
                // shows the placeholder icon.
                contentResolver.openInputStream(Uri.parse(logoUri ?: throw IllegalStateException("Logo URI unavailable")))
                    ?.use { BitmapFactory.decodeStream(it) }
            }
            // A null bitmap (undecodable bytes or no stream) changes nothing. On success, the
            // padding, tint and scale type set for the placeholder are undone so the photo fills
            // the view untinted.
            bmp?.let {
                iv.setPadding(0, 0, 0, 0)
                iv.imageTintList = null
                iv.scaleType = ImageView.ScaleType.CENTER_CROP
                iv.setImageBitmap(circularBitmap(it))
            }
        } catch (e: Exception) {
            iv.setImageResource(R.drawable.ic_person)
        }
    }

    private fun circularBitmap(src: Bitmap): Bitmap {
        val size = minOf(src.width, src.height)
        // Takes a centred square, for example 400x300 gives size 300 and an x offset of 50.
        val cropped = Bitmap.createBitmap(src, (src.width - size) / 2, (src.height - size) / 2, size, size)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // CLAMP tiling is fine because the circle never goes past the square's edges.
        Canvas(output).drawCircle(
            size / 2f, size / 2f, size / 2f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
        )
        return output
    }

    private fun logout() {
        // The SMS listener is stopped before sign-out so it does not keep running without a user;
        // finishAffinity clears every screen so Back cannot return into the signed-in app.
        stopService(Intent(this, SmsListenerService::class.java))
        auth.signOut()
        startActivity(Intent(this, LoginActivity::class.java))
        finishAffinity()
    }
}
