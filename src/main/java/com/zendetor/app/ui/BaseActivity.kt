package com.zendetor.app.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.firestore.ListenerRegistration
import com.zendetor.app.util.ThemePrefs

/**
 * Base of every screen but the privacy policy. The stored dark-mode choice is applied before the
 * screen is created, so each screen opens in the theme the user picked. Snapshot listeners kept in
 * [listeners] are removed when the screen is destroyed.
 */
abstract class BaseActivity : AppCompatActivity() {
    protected val listeners = mutableListOf<ListenerRegistration>()

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemePrefs.applyFromPrefs(this)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        listeners.forEach { it.remove() }
        super.onDestroy()
    }
}
