package com.zendetor.app.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zendetor.app.util.ThemePrefs

/**
 * Base of every screen but the privacy policy. The stored dark-mode choice is applied before the
 * screen is created, so each screen opens in the theme the user picked.
 */
abstract class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        ThemePrefs.applyFromPrefs(this)
        super.onCreate(savedInstanceState)
    }
}
