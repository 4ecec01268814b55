package com.zendetor.app

import android.os.Looper
import android.view.View
import android.widget.Switch
import com.google.firebase.firestore.SetOptions
import com.zendetor.app.AccountSteps.current
import com.zendetor.app.AccountSteps.freshTheme
import com.zendetor.app.AccountSteps.fromMenu
import com.zendetor.app.AccountSteps.profile
import com.zendetor.app.AccountSteps.register
import com.zendetor.app.AccountSteps.type
import com.zendetor.app.AppTestSupport.auth
import com.zendetor.app.AppTestSupport.context
import com.zendetor.app.AppTestSupport.db
import com.zendetor.app.AppTestSupport.signUp
import com.zendetor.app.ui.SettingsActivity
import com.zendetor.app.util.ThemePrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    @Before @After fun theme() = freshTheme()

    @Test
    fun passwordNeedsEightToSixteenCharsDigitUpperLowerAndAnyOtherCharacter() {
        auth.signOut()
        val r = register()
        r.findViewById<View>(R.id.cbPrivacyPolicy).performClick()
        val rules = listOf(R.id.tvPasswordRuleLength, R.id.tvPasswordRuleNumber, R.id.tvPasswordRuleUppercase,
            R.id.tvPasswordRuleLowercase, R.id.tvPasswordRuleSpecial)
        mapOf("Abcdef1!" to "✓✓✓✓✓", "Abcdefghijklm1!x" to "✓✓✓✓✓", "Abcd ef1" to "✓✓✓✓✓",
            "Abcde1!" to "✕✓✓✓✓", "Abcdefghijklm1!xy" to "✕✓✓✓✓", "Abcdefg!" to "✓✕✓✓✓",
            "abcdef1!" to "✓✓✕✓✓", "ABCDEF1!" to "✓✓✓✕✓", "Abcdefg1" to "✓✓✓✓✕").forEach { (password, marks) ->
            type(r, R.id.etPassword, password)
            assertEquals(password, marks, rules.joinToString("") { r.text(it).take(1) })
            assertEquals(password, marks == "✓✓✓✓✓", r.findViewById<View>(R.id.btnRegister).isEnabled)
        }
        type(r, R.id.etPassword, "")
        assertEquals(View.GONE, r.findViewById<View>(R.id.layoutPasswordStrength).visibility)
        assertTrue(!r.findViewById<View>(R.id.btnRegister).isEnabled)
    }

    @Test
    fun cloudThemeChangesReachSwitchAndPrefsWithoutBeingWrittenBack() {
        val uid = signUp()
        fromMenu<SettingsActivity>(profile(), R.id.menuSettings)
        listOf("dark", "light", "dark").forEach {
            db.collection("users").document(uid).set(mapOf("themeMode" to it), SetOptions.merge())
        }
        // Were the switch to write a cloud change back, the listener and the store would keep bouncing.
        val looper = shadowOf(Looper.getMainLooper())
        repeat(500) { if (!looper.isIdle) looper.runOneTask() }
        assertTrue(looper.isIdle)
        assertEquals("dark", userDoc(uid).getString("themeMode"))
        assertTrue(ThemePrefs.isDarkMode(context))
        assertTrue(current(SettingsActivity::class.java).findViewById<Switch>(R.id.switchDarkMode).isChecked)
    }
}
