/*
 * Walks a first-run user through six screens: a welcome page, four permission or setting requests,
 * and a theme choice. It then records that the flow was seen and opens the login screen. One step
 * counter, restored from saved state, drives everything: the button listeners change it and call
 * render, which rewrites the same set of views for that step. For steps 1 to 4, allowed() reads
 * the live grant state to gate the next button. allow() starts the matching system request, and
 * both result launchers re-render when it returns.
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
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.zendetor.app.R
import com.zendetor.app.util.ThemePrefs

class WelcomeActivity : BaseActivity() {
    /**
     * Current screen, 0 to 5; step 5 is the last one and its next button leaves the flow.
     */
    private var step = 0
    /**
     * The permission result map is ignored: render calls allowed(), which re-reads the real grant
     * state, so a denial simply leaves next disabled.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { render() }
    private val batteryOptimizationLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        refreshBatteryOptimizationState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        // A fresh start has no bundle and begins at 0; after recreation the saved step is
        // restored.
        step = savedInstanceState?.getInt("step") ?: 0
        findViewById<ImageView>(R.id.btnWelcomeNext).setOnClickListener {
            // The check repeats canNext because the button's enabled state was only set at the
            // last render; on step 5 the flow ends instead of advancing.
            if (canNext()) {
                if (step == 5) openLogin() else { step++; render() }
            }
        }
        // Going back is never gated, so a user can revisit a step they already passed.
        findViewById<ImageView>(R.id.btnWelcomePrevious).setOnClickListener { if (step > 0) { step--; render() } }
        findViewById<Button>(R.id.btnWelcomeAllow).setOnClickListener { allow() }
        // Jumps from the welcome page to step 1 directly, bypassing canNext.
        findViewById<Button>(R.id.btnGetStarted).setOnClickListener { step = 1; render() }
        // Every toggle is saved immediately; render setting isChecked on step 5 can also fire this
        // with the stored value.
        findViewById<Switch>(R.id.switchWelcomeTheme).setOnCheckedChangeListener { _, checked ->
            ThemePrefs.setDarkMode(this, checked)
        }
        render()
    }
    override fun onResume() {
        super.onResume()
        // Covers returning from the battery settings screen by other means than the launcher
        // callback.
        refreshBatteryOptimizationState()
    }
    override fun onSaveInstanceState(outState: Bundle) { outState.putInt("step", step); super.onSaveInstanceState(outState) }

    /**
     * Has an effect only on step 4; it renders at once and again after 250 ms, skipping the second
     * pass if the activity is finishing or the step has changed.
     */
    private fun refreshBatteryOptimizationState() {
        if (step == 4) {
            render()
            window.decorView.postDelayed({
                if (!isFinishing && step == 4) render()
            }, 250)
        }
    }

    private fun allowed(): Boolean {
        // True only when every listed permission is granted.
        fun granted(vararg p: String) = p.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
        return when(step) {
            // Below Android 13 notifications need no runtime grant, so step 1 always passes there.
            1 -> Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(Manifest.permission.POST_NOTIFICATIONS)
            2 -> granted(Manifest.permission.CAMERA)
            3 -> granted(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)
            4 -> getSystemService(PowerManager::class.java)!!.isIgnoringBatteryOptimizations(packageName)
            else -> true
        }
    }
    /**
     * Steps 0 and 5 have nothing to grant, so next is never blocked on them.
     */
    private fun canNext(): Boolean = step == 0 || step == 5 || allowed()
    private fun render() {
        val title = findViewById<TextView>(R.id.tvWelcomeTitle); val desc = findViewById<TextView>(R.id.tvWelcomeDescription)
        val icon = findViewById<ImageView>(R.id.ivWelcomeIcon)
        val allowBtn = findViewById<Button>(R.id.btnWelcomeAllow)
        val next = findViewById<ImageView>(R.id.btnWelcomeNext)
        val prev = findViewById<ImageView>(R.id.btnWelcomePrevious)
        val themeSwitch = findViewById<Switch>(R.id.switchWelcomeTheme)
        val granted = findViewById<TextView>(R.id.tvPermissionGranted)
        val features = findViewById<LinearLayout>(R.id.layoutWelcomeFeatures)
        val getStarted = findViewById<Button>(R.id.btnGetStarted)

        // INVISIBLE rather than GONE keeps the button's space in the layout on step 0.
        prev.visibility = if (step > 0) View.VISIBLE else View.INVISIBLE
        // Every optional view is reset on each pass so nothing shown for an earlier step stays
        // visible.
        allowBtn.visibility = View.INVISIBLE
        granted.isVisible = false
        themeSwitch.isVisible = false
        features.isVisible = false
        getStarted.isVisible = false

        next.isVisible = true
        next.alpha = 1f
        next.isEnabled = true

        when (step) {
            0 -> {
                title.text = "Welcome To\nSPV Services"
                desc.text = "Monitor, verify and manage mobile-wallet payments from one secure merchant app."
                icon.setImageResource(R.drawable.ic_shield)
                features.isVisible = true
                getStarted.isVisible = true
                next.visibility = View.INVISIBLE
            }
            1 -> {
                title.text = "Stay informed"
                desc.text = "Notification permission is required to send you high value transaction messages and account alerts."
                icon.setImageResource(R.drawable.ic_bell)
            }
            2 -> {
                title.text = "Camera Permission"
                desc.text = "We verify merchant's NID selfies to protect our security, and this requires camera permission."
                icon.setImageResource(R.drawable.ic_camera)
            }
            3 -> {
                title.text = "Verify payments"
                desc.text = "SMS read permission is required to verify your customer's payment by reading payment confirmation SMS on your phone."
                icon.setImageResource(R.drawable.ic_receipt)
            }
            4 -> {
                title.text = "Keep monitoring active"
                desc.text = "To prevent SMS reading from being killed in the background, battery optimization must be disabled."
                icon.setImageResource(R.drawable.ic_shield)
            }
            else -> {
                title.text = "Choose your appearance"
                desc.text = "Switch theme instantly. You can always change this later from Settings."
                icon.setImageResource(R.drawable.ic_theme)
                themeSwitch.isVisible = true
                // Mirrors the stored preference, so returning to this step shows the current
                // choice.
                themeSwitch.isChecked = ThemePrefs.isDarkMode(this)
            }
        }

        // Apply permission-step specific styling
        if (step in 1..4) {
            // The allow button stays visible even after the grant, with the granted label shown
            // beside it.
            allowBtn.isVisible = true
            granted.isVisible = allowed()
            next.isVisible = true
            next.isEnabled = allowed()
            // Not-yet-allowed steps dim next to 35% opacity as well as disabling it.
            next.alpha = if (allowed()) 1f else 0.35f
        }

        // Shown number is step plus one, e.g. step 4 reads "5 of 6".
        findViewById<TextView>(R.id.tvWelcomeStep).text = "${step + 1} of 6"
    }
    private fun allow() {
        when(step) {
            // On Android 12 and below nothing is launched, since step 1 already counts as allowed.
            1 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) launcher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
            2 -> launcher.launch(arrayOf(Manifest.permission.CAMERA))
            3 -> launcher.launch(arrayOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS))
            // If the per-app request intent cannot be launched, the general battery optimization
            // settings list is opened instead.
            4 -> try {
                batteryOptimizationLauncher.launch(
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName")
                    )
                )
            } catch (_: Exception) {
                batteryOptimizationLauncher.launch(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }
        }
    }
    private fun openLogin() {
        // The flag is written before login starts; apply() saves it asynchronously.
        getSharedPreferences("spv_prefs", MODE_PRIVATE).edit().putBoolean("welcome_seen", true).apply()
        // finish() removes this screen, so back from login does not return here.
        startActivity(Intent(this, LoginActivity::class.java).putExtra("showKycPrompt", true)); finish()
    }
}
