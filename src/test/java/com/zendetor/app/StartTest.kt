/*
 * Checks which screen the launcher opens: welcome on first run, then login once "welcome_seen" is
 * stored, then the dashboard for a signed-in user.
 */
package com.zendetor.app

import android.content.Context
import com.zendetor.app.AppTestSupport.auth
import com.zendetor.app.AppTestSupport.context
import com.zendetor.app.AppTestSupport.launchApp
import com.zendetor.app.ui.DashboardActivity
import com.zendetor.app.ui.LoginActivity
import com.zendetor.app.ui.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun firstRunOpensWelcomeThenLoginThenDashboardForSignedInUser() {
        auth.signOut()
        assertEquals(WelcomeActivity::class.java, launchApp().javaClass)
        // commit() writes synchronously, so the next launch already reads the flag.
        context.getSharedPreferences("spv_prefs", Context.MODE_PRIVATE).edit().putBoolean("welcome_seen", true).commit()
        assertEquals(LoginActivity::class.java, launchApp().javaClass)
        // Signing up also signs the new account in, so the next launch finds a current user.
        AppTestSupport.signUp()
        assertEquals(DashboardActivity::class.java, launchApp().javaClass)
    }
}
