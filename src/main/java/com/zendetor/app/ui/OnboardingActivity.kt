/*
 * Runs a first-run flow with two stages: choosing a light or dark theme, then walking through four
 * permission steps before opening KYC. Three fields drive it. darkMode holds the chosen theme,
 * themeComplete selects the stage and permissionIndex selects the step. All three survive
 * recreation through onSaveInstanceState, so a rotation resumes at the same place. Each step's
 * screen is built from the PermissionStep entry at permissionIndex. The permission callback and
 * onResume both call showPermissionStep to refresh the granted status. The Next button advances
 * whether or not the permission was granted, and Back jumps straight to the dashboard.
 */
package com.zendetor.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.zendetor.app.R
import com.zendetor.app.util.ThemePrefs

class OnboardingActivity : BaseActivity() {
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val uid get() = auth.currentUser?.uid ?: ""
    /**
     * Seeded in onCreate from the saved state, else from ThemePrefs; written to prefs and Firestore
     * only when Continue is pressed.
     */
    private var darkMode = false
    /**
     * Index into PermissionStep.entries, kept within 0..lastIndex because goToNextPermission opens
     * KYC instead of stepping past the last entry.
     */
    private var permissionIndex = 0
    /**
     * Becomes true once the theme is saved. onCreate uses it to skip the theme stage, and onResume
     * uses it to decide whether there is a step to refresh.
     */
    private var themeComplete = false

    /**
     * Registered as a property initializer so it exists before the activity starts. The callback
     * ignores the result map and rechecks the current step's state through showPermissionStep.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { showPermissionStep() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        darkMode = savedInstanceState?.getBoolean("darkMode") ?: ThemePrefs.isDarkMode(this)
        permissionIndex = savedInstanceState?.getInt("permissionIndex") ?: 0
        themeComplete = savedInstanceState?.getBoolean("themeComplete") ?: false

        findViewById<LinearLayout>(R.id.btnChooseLight).setOnClickListener { darkMode = false; updateThemeSelection() }
        findViewById<LinearLayout>(R.id.btnChooseDark).setOnClickListener { darkMode = true; updateThemeSelection() }
        findViewById<Button>(R.id.btnThemeContinue).setOnClickListener { saveThemeAndShowPermissions() }
        findViewById<Button>(R.id.btnAllowOnboardingPermission).setOnClickListener { requestCurrentPermission() }
        findViewById<Button>(R.id.btnPermissionNext).setOnClickListener { goToNextPermission() }
        if (themeComplete) showPermissionScreen() else updateThemeSelection()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("permissionIndex", permissionIndex)
        outState.putBoolean("themeComplete", themeComplete)
        outState.putBoolean("darkMode", darkMode)
        super.onSaveInstanceState(outState)
    }
    /**
     * Back skips the remaining steps and opens the dashboard in a cleared task.
     */
    override fun onBackPressed() = openDashboard()

    private fun updateThemeSelection() {
        findViewById<ImageView>(R.id.ivLightSelected).visibility = if (darkMode) View.INVISIBLE else View.VISIBLE
        findViewById<ImageView>(R.id.ivDarkSelected).visibility = if (darkMode) View.VISIBLE else View.INVISIBLE
    }

    private fun saveThemeAndShowPermissions() {
        themeComplete = true
        ThemePrefs.setDarkMode(this, darkMode)
        // SetOptions.merge() writes only themeMode and keeps the user's other fields. The write is
        // not awaited, and the local preference is already set.
        db.collection("users").document(uid).set(hashMapOf("themeMode" to if (darkMode) "dark" else "light"), SetOptions.merge())
        showPermissionScreen()
    }

    private fun showPermissionScreen() {
        findViewById<LinearLayout>(R.id.layoutThemeStep).visibility = View.GONE
        findViewById<LinearLayout>(R.id.layoutPermissionStep).visibility = View.VISIBLE
        showPermissionStep()
    }

    private fun showPermissionStep() {
        // permissionIndex must be a valid entry index; the rest of the class keeps it in range.
        val step = PermissionStep.entries[permissionIndex]
        // The theme stage counts as step 1, so index 0 shows "Step 2 of 6" and index 3 shows "Step
        // 5 of 6".
        findViewById<TextView>(R.id.tvOnboardingStep).text = "Step ${permissionIndex + 2} of 6 • ${step.title}"
        findViewById<ImageView>(R.id.ivPermissionIcon).setImageResource(step.icon)
        findViewById<TextView>(R.id.tvPermissionTitle).text = step.title
        findViewById<TextView>(R.id.tvPermissionDescription).text = step.description
        findViewById<Button>(R.id.btnAllowOnboardingPermission).text = step.button
        // On the last entry, Next becomes the button that opens KYC.
        findViewById<Button>(R.id.btnPermissionNext).text = if (permissionIndex == PermissionStep.entries.lastIndex) "Continue to KYC" else "Next"
        val granted = isCurrentPermissionGranted()
        findViewById<TextView>(R.id.tvPermissionStatus).apply {
            text = if (granted) "Allowed" else "Not allowed yet"
            setTextColor(getColor(if (granted) R.color.success else R.color.pending))
        }
    }

    private fun requestCurrentPermission() {
        when (PermissionStep.entries[permissionIndex]) {
            // Before Android 13 (TIRAMISU), notifications need no runtime grant, so the screen is
            // only refreshed.
            PermissionStep.NOTIFICATIONS -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
            } else showPermissionStep()
            // Both SMS permissions are requested together, and the step counts as allowed only
            // when both are granted.
            PermissionStep.SMS -> permissionLauncher.launch(arrayOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS))
            PermissionStep.CAMERA -> permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
            // Battery exemption is not a runtime permission and goes through system settings
            // instead.
            PermissionStep.BATTERY -> requestBatteryOptimization()
        }
    }

    private fun requestBatteryOptimization() {
        // If the app is already exempt, the screen is only refreshed and no dialog is shown.
        if (isBatteryOptimizationIgnored()) return showPermissionStep()
        AlertDialog.Builder(this)
            .setTitle("Keep SMS monitoring active")
            .setMessage("Allow SPV Services to ignore battery optimization so payment SMS monitoring can continue in the background.")
            .setPositiveButton("Allow") { _, _ ->
                try {
                    // Asks the system to exempt this package directly. If that throws, for example
                    // because no activity handles the intent, the general battery optimisation
                    // list opens instead. The new state is picked up by onResume when the user
                    // returns.
                    startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
                } catch (_: Exception) {
                    startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                }
            }
            .setNegativeButton("Not now", null)
            .show()
    }

    private fun goToNextPermission() {
        // Stepping past the last entry opens KYC; otherwise the next step is drawn.
        if (permissionIndex == PermissionStep.entries.lastIndex) openKyc() else { permissionIndex += 1; showPermissionStep() }
    }

    private fun isCurrentPermissionGranted() = when (PermissionStep.entries[permissionIndex]) {
        // Counts as granted on versions below TIRAMISU, matching requestCurrentPermission.
        PermissionStep.NOTIFICATIONS -> Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        PermissionStep.SMS -> ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
        PermissionStep.CAMERA -> ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        PermissionStep.BATTERY -> isBatteryOptimizationIgnored()
    }

    private fun isBatteryOptimizationIgnored() = getSystemService(PowerManager::class.java)
        .isIgnoringBatteryOptimizations(packageName)

    private fun openKyc() {
        // NEW_TASK with CLEAR_TASK leaves KYC as the only activity in the task, so Back cannot
        // return to onboarding. The fromOnboarding extra is passed along to KYCActivity.
        startActivity(Intent(this, KYCActivity::class.java).putExtra("fromOnboarding", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    private fun openDashboard() {
        startActivity(Intent(this, DashboardActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the status after returning from a permission dialog or the settings screen.
        if (themeComplete) showPermissionStep()
    }

    /**
     * Declaration order sets the order of the steps and what each permissionIndex value means.
     */
    private enum class PermissionStep(val title: String, val description: String, val icon: Int, val button: String) {
        NOTIFICATIONS("Allow notifications", "Receive KYC, subscription and payment alerts even when the app is not open.", R.drawable.ic_bell, "Allow Notifications"),
        SMS("Allow SMS reading", "SPV reads payment confirmation SMS from bKash, Nagad and Rocket to detect incoming payments.", R.drawable.ic_receipt, "Allow SMS Permission"),
        CAMERA("Allow camera", "Camera access is required to capture your NID, passport or TIN and your live selfie for KYC.", R.drawable.ic_camera, "Allow Camera"),
        BATTERY("Allow background monitoring", "Turn off battery optimization for SPV so SMS monitoring can keep running reliably in the background.", R.drawable.ic_shield, "Allow Battery Access"),
    }
}
