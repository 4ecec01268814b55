/*
 * Shows and edits the signed-in user's settings, kept in that user's Firestore document under
 * "users". The screen is filled by one snapshot listener that stays attached, and it writes back
 * through merged set calls for the profile, the threshold, the theme and the logo. A picked image
 * is shrunk off the main thread into a JPEG data URL of at most 80,000 bytes before it is stored.
 * `storedValues` and `applyingCloudTheme` keep the listener from overwriting unsaved edits or
 * echoing its own theme change back to the cloud. The battery-optimization label is refreshed on
 * every resume.
 */
package com.zendetor.app.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.zendetor.app.R
import com.zendetor.app.util.ThemePrefs
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : BaseActivity() {

    private val auth = FirebaseAuth.getInstance()
    private val db   = FirebaseFirestore.getInstance()
    /**
     * A getter, so every Firestore call reads the current user again; it yields an empty string
     * when nobody is signed in.
     */
    private val uid  get() = auth.currentUser?.uid ?: ""
    /** The stored text last shown in each profile field, kept when the screen is recreated. */
    private var storedValues = hashMapOf<Int, String>()

    /**
     * Registered in a property initializer, so the launcher exists before the activity is started,
     * as the result API requires.
     */
    private val pickImage: ActivityResultLauncher<Array<String>> = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let {
            // A failure to persist access is ignored because the image is read right away in
            // `saveLogo` while the grant from the picker still holds.
            try {
                contentResolver.takePersistableUriPermission(it,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: SecurityException) {
                // Some document providers do not grant persistable URI access.
            }
            saveLogo(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before `setContentView` and before the listener is attached. The first snapshot
        // then finds matching values and leaves restored field text untouched.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        (savedInstanceState?.getSerializable("storedValues") as? HashMap<Int, String>)?.let { storedValues = it }
        setContentView(R.layout.activity_settings)
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        findViewById<Button>(R.id.btnSaveProfile).setOnClickListener { saveProfile() }
        findViewById<Button>(R.id.btnUpdateThreshold).setOnClickListener { saveThreshold() }
        findViewById<LinearLayout>(R.id.btnUploadLogo).setOnClickListener {
            pickImage.launch(arrayOf("image/*"))
        }
        findViewById<LinearLayout>(R.id.btnCustomerSupport).setOnClickListener { contactSupport() }
        findViewById<LinearLayout>(R.id.btnKyc).setOnClickListener {
            startActivity(Intent(this, KYCActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.btnSubscription).setOnClickListener {
            startActivity(Intent(this, SubscriptionActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.btnBatteryOptimization).setOnClickListener {
            requestBatteryOptimization()
        }

        // Sync Dark Mode switch
        val switchDark = findViewById<Switch>(R.id.switchDarkMode)
        switchDark.isChecked = ThemePrefs.isDarkMode(this)
        // Updates the local preference first, then merges only `themeMode` into the user document.
        switchDark.setOnCheckedChangeListener { _, isChecked ->
            if (applyingCloudTheme) return@setOnCheckedChangeListener
            ThemePrefs.setDarkMode(this, isChecked)
            db.collection("users").document(uid)
                .set(hashMapOf("themeMode" to if (isChecked) "dark" else "light"), SetOptions.merge())
        }

        refreshBatteryOptimizationStatus()
        loadProfile()
    }

    private fun loadProfile() {
        // This snapshot listener stays attached and runs again on every change to the user
        // document, including this screen's own writes. A field is rewritten only when its stored
        // value changed, so unsaved edits in the others are kept. Errors and missing documents are
        // ignored, which leaves the fields as they were.
        listeners += db.collection("users").document(uid).addSnapshotListener { snap, _ ->
            if (snap == null || !snap.exists()) return@addSnapshotListener
            showStored(R.id.etFullName, snap.getString("name") ?: "")
            showStored(R.id.etPhone, snap.getString("phone") ?: "")
            showStored(R.id.etNationality, snap.getString("nationality") ?: "Bangladesh")
            // A missing threshold shows as "10000.0", because it is the Double's `toString`.
            val threshold = snap.getDouble("highValueThreshold") ?: 10000.0
            showStored(R.id.etThreshold, threshold.toString())
            // Brand logo status
            val logoData = snap.getString("brandLogoDataUrl")
            val logoUri = snap.getString("brandLogoUri")
            // Either stored form counts as uploaded; when neither is present the label is not
            // touched.
            if (!logoData.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tvLogoStatus).text = "Logo uploaded"
            } else if (!logoUri.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tvLogoStatus).text = "Logo uploaded"
            }
            // Sync dark mode from Firestore
            val cloudDark = snap.getString("themeMode") == "dark"
            // The guard makes the switch's change listener return early. Setting `isChecked` here
            // therefore neither writes back to Firestore nor calls `ThemePrefs` a second time.
            applyingCloudTheme = true
            val sw = findViewById<Switch>(R.id.switchDarkMode)
            if (sw.isChecked != cloudDark) sw.isChecked = cloudDark
            if (ThemePrefs.isDarkMode(this) != cloudDark) ThemePrefs.setDarkMode(this, cloudDark)
            applyingCloudTheme = false
            // KYC status badge
            val kycStatus = snap.getString("kycStatus") ?: "none"
            updateKycBadge(kycStatus)

            // Subscription status
            val subStatus = snap.getString("subscriptionStatus") ?: "none"
            val subExpiry  = snap.getLong("subscriptionExpiry") ?: 0L
            updateSubStatus(subStatus, subExpiry)
        }
    }

    /**
     * Active needs both the status and an expiry still in the future. With the default expiry of
     * 0, an "active" status falls through to the plans text.
     */
    private fun updateSubStatus(status: String, expiry: Long) {
        val tvSub = findViewById<TextView>(R.id.tvSubStatus)
        val now = System.currentTimeMillis()
        tvSub.text = if (status == "active" && expiry > now) {
            // `toDays` truncates, so 36 hours left shows as "1 days remaining" and under 24 hours
            // as 0.
            val days = TimeUnit.MILLISECONDS.toDays(expiry - now)
            "Active — $days days remaining"
        } else if (status == "pending") {
            "Payment pending review"
        } else "View plans & activate API access"
    }

    /**
     * Any status outside the three known values, including the "none" default, shows "Not
     * Started".
     */
    private fun updateKycBadge(status: String) {
        val tv = findViewById<TextView>(R.id.tvKycStatus)
        when (status) {
            "approved" -> { tv.text = "Approved";
                tv.setTextColor(getColor(R.color.success))
                tv.backgroundTintList = getColorStateList(R.color.success_bg) }
            "pending"  -> { tv.text = "Pending";
                tv.setTextColor(getColor(R.color.pending))
                tv.backgroundTintList = getColorStateList(R.color.pending_bg) }
            "rejected" -> { tv.text = "Rejected";
                tv.setTextColor(getColor(R.color.error))
                tv.backgroundTintList = getColorStateList(R.color.error_bg) }
            else       -> { tv.text = "Not Started";
                tv.setTextColor(getColor(R.color.on_surface_variant))
                tv.backgroundTintList = getColorStateList(R.color.surface_container_high) }
        }
    }

    private fun saveThreshold() {
        val value = findViewById<EditText>(R.id.etThreshold).text.toString().toDoubleOrNull()
        // Rejects non-numeric text, 0 and negatives, for example "abc", "0" and "-5", without
        // writing anything.
        if (value == null || value <= 0) { toast("Enter a valid amount"); return }
        db.collection("users").document(uid)
            .set(hashMapOf("highValueThreshold" to value), SetOptions.merge())
            .addOnSuccessListener { toast("Threshold updated!") }
            .addOnFailureListener { toast("Unable to save changes. Please try again.") }
    }

    private fun saveProfile() {
        val name        = findViewById<EditText>(R.id.etFullName).text.toString().trim()
        val phone       = findViewById<EditText>(R.id.etPhone).text.toString().trim()
        val nationality = findViewById<EditText>(R.id.etNationality).text.toString().trim()
        // The fields are trimmed but not checked, so empty strings are saved as they are. A merge
        // leaves the other fields of the document alone.
        db.collection("users").document(uid)
            .set(hashMapOf("name" to name, "phone" to phone, "nationality" to nationality), SetOptions.merge())
            .addOnSuccessListener { toast("Profile updated!") }
            .addOnFailureListener { toast("Unable to save changes. Please try again.") }
    }

    /**
     * Only the compression runs on the IO dispatcher; the Firestore call and the toasts run back
     * on the main thread. The catch covers compression and stream errors, while write failures
     * arrive through the failure listener.
     */
    private fun saveLogo(uri: Uri) {
        lifecycleScope.launch {
            try {
                val dataUrl = withContext(Dispatchers.IO) { compressLogoToDataUrl(uri) }
                db.collection("users").document(uid)
                    .set(hashMapOf("brandLogoDataUrl" to dataUrl), SetOptions.merge())
                    .addOnSuccessListener {
                        findViewById<TextView>(R.id.tvLogoStatus).text = "Logo uploaded"
                        toast("Brand logo saved to your account!")
                    }
                    .addOnFailureListener { toast("Unable to save changes. Please try again.") }
            } catch (_: Exception) {
                Toast.makeText(this@SettingsActivity,
                    "Couldn't process the logo. Please choose another image.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * A plain file URI is read directly. Other URIs go through the content resolver, falling back
     * to an asset descriptor when no plain stream is returned.
     */
    private fun openLogoStream(uri: Uri): InputStream {
        return if (uri.scheme == "file") {
            val path = uri.path ?: error("Image file path is missing")
            FileInputStream(File(path))
        } else {
            contentResolver.openInputStream(uri)
                ?: contentResolver.openAssetFileDescriptor(uri, "r")?.createInputStream()
                ?: error("Could not open image")
        }
    }

    private fun compressLogoToDataUrl(uri: Uri): String {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode returns no bitmap but fills `outWidth`/`outHeight`, which stay
        // non-positive if the data is not a readable image. The stream is used up, so the image is
        // opened again for the real decode.
        openLogoStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) error("Invalid image")

        // Doubles the sample size until both sides fit in 512. For 2000×1500: 1 gives 2000, 2
        // gives 1000, 4 gives 500×375, so the size is 4. Only powers of two are produced, which
        // the decoder honours exactly.
        var sampleSize = 1
        val targetMax = 512
        while (bounds.outWidth / sampleSize > targetMax || bounds.outHeight / sampleSize > targetMax) {
            sampleSize *= 2
        }
        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val decoded = openLogoStream(uri).use { BitmapFactory.decodeStream(it, null, decodeOptions) }
            ?: error("Could not decode image")
        var bitmap = decoded

        // Lower the JPEG quality, then the size, until the encoded image fits in maxBytes.
        val maxBytes = 80_000

        while (true) {
            // Tries qualities 82, 70, 58, 46 and 34; the next step, 22, falls below 25.
            for (quality in 82 downTo 25 step 12) {
                val out = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                if (out.size() <= maxBytes) {
                    return "data:image/jpeg;base64," +
                        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                }
            }
            // Stops once either side is 160 or less, so a small image that still will not fit ends
            // in an error rather than looping.
            if (bitmap.width <= 160 || bitmap.height <= 160) error("Image is too large")
            // Each round shrinks both sides to 75%, truncated; for example 500×375 becomes
            // 375×281.
            val scaled = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * 0.75f).toInt(),
                (bitmap.height * 0.75f).toInt(),
                true
            )
            // Only intermediate scaled copies are recycled once they are replaced; the first
            // decoded bitmap is not recycled here.
            if (bitmap !== decoded) bitmap.recycle()
            bitmap = scaled
        }
    }

    private fun isBatteryOptimizationIgnored(): Boolean {
        val pm = getSystemService(PowerManager::class.java)
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    private fun refreshBatteryOptimizationStatus() {
        val tv = findViewById<TextView>(R.id.tvBatteryOptimizationStatus)
        if (isBatteryOptimizationIgnored()) {
            tv.text = "Monitoring is allowed to run without battery restriction"
            tv.setTextColor(getColor(R.color.success))
        } else {
            tv.text = "Battery optimization may stop SMS monitoring — tap to allow"
            tv.setTextColor(getColor(R.color.pending))
        }
    }

    private fun requestBatteryOptimization() {
        // Returns without a dialog when the app is already exempt.
        if (isBatteryOptimizationIgnored()) {
            toast("Battery optimization is already disabled for SPV Services.")
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Keep SMS monitoring active")
            .setMessage("Allow SPV Services to ignore battery optimization so payment SMS monitoring can continue reliably in the background.")
            .setPositiveButton("Allow") { _, _ ->
                try {
                    startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName")))
                } catch (_: Exception) {
                    // Used when the direct per-app request cannot be started; it opens the general
                    // exemption list instead.
                    startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                }
            }
            .setNegativeButton("Not now", null)
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Runs again on return from the system battery screens, so the label shows the choice the
        // user just made.
        refreshBatteryOptimizationStatus()
    }

    private fun contactSupport() {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:support@helpdesk.example")
            putExtra(Intent.EXTRA_SUBJECT, "SPV Services Support Request")
        }
        // The chooser is wrapped because starting it can throw when nothing handles the intent.
        try {
            startActivity(Intent.createChooser(intent, "Contact Support"))
        } catch (_: Exception) {
            toast("No email app found")
        }
    }

    /**
     * `put` returns the previous value, and the field is rewritten only when that differs,
     * including the first time, when it is null. A snapshot with an unchanged name therefore keeps
     * whatever the user is typing.
     */
    private fun showStored(id: Int, value: String) {
        if (storedValues.put(id, value) != value) findViewById<EditText>(id).setText(value)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so that a recreated screen can compare new snapshots with what was last shown.
        outState.putSerializable("storedValues", storedValues)
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    // ── Dark mode ─────────────────────────────────────────────────────────
    private var applyingCloudTheme = false
}
