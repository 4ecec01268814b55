/*
 * Sets up a static info screen with a back button that closes it, a fixed version label, and a tap
 * handler that expands or collapses the privacy section. Each view lookup is wrapped in its own
 * try, so a failure in one lookup does not stop the others from being set up.
 */
package com.zendetor.app.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendetor.app.R

/**
 * About Us screen: shows the app version and a collapsible privacy section.
 */
class AboutUsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        try { findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() } } catch (e: Exception) {}

        try {
            findViewById<TextView>(R.id.tvAppVersion)?.text = "Version 1.2.8 · Northwind Apps"
        } catch (e: Exception) { /* ignore */ }

        // Privacy toggle — rotates the chevron and shows/hides the body
        val btnToggle = try { findViewById<LinearLayout>(R.id.btnTogglePrivacy) } catch (e: Exception) { null }
        val body = try { findViewById<LinearLayout>(R.id.layoutPrivacy) } catch (e: Exception) { null }
        val chevron = try { findViewById<ImageView>(R.id.ivPrivacyChevron) } catch (e: Exception) { null }
        // The body's current visibility is the only state. A visible body becomes GONE and the
        // chevron resets to 0 degrees; otherwise the body is shown and the chevron turns 180
        // degrees. If the body view was not found, taps do nothing.
        btnToggle?.setOnClickListener {
            body ?: return@setOnClickListener
            val visible = body.visibility == View.VISIBLE
            body.visibility = if (visible) View.GONE else View.VISIBLE
            chevron?.rotation = if (visible) 0f else 180f
        }
    }
}
