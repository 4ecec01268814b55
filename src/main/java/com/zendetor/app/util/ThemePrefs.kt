/*
 * Stores a dark-mode flag in private SharedPreferences and pushes it to AppCompat's default night
 * mode. setDarkMode saves the flag and then applies it, while applyFromPrefs re-applies the stored
 * value.
 */
package com.zendetor.app.util

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

object ThemePrefs {
    private const val PREFS = "spv_prefs"
    private const val KEY_DARK_MODE = "dark_mode_enabled"

    /**
     * Returns false when the flag was never saved.
     */
    fun isDarkMode(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_DARK_MODE, false)

    fun setDarkMode(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_DARK_MODE, enabled).apply()
        // Uses the argument directly rather than re-reading prefs, since the apply() write is
        // asynchronous.
        apply(enabled)
    }

    fun apply(enabled: Boolean) {
        AppCompatDelegate.setDefaultNightMode(
            if (enabled) AppCompatDelegate.MODE_NIGHT_YES
            else AppCompatDelegate.MODE_NIGHT_NO
        )
    }

    fun applyFromPrefs(context: Context) = apply(isDarkMode(context))
}
