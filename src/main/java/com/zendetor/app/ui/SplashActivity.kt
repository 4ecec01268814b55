package com.zendetor.app.ui

import android.content.Intent
import android.os.Bundle
import com.zendetor.app.R

/**
 * Launcher screen. Until WelcomeActivity has stored "welcome_seen", every start opens the welcome
 * flow; after that the start opens LoginActivity, which sends a signed-in user on to the dashboard.
 */
class SplashActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val welcomeSeen = getSharedPreferences("spv_prefs", MODE_PRIVATE).getBoolean("welcome_seen", false)
        startActivity(Intent(this, if (welcomeSeen) LoginActivity::class.java else WelcomeActivity::class.java))
        finish()
    }
}
