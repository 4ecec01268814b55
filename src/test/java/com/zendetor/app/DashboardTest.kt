/*
 * Checks how the dashboard follows the user document and the transactions collection. It covers
 * status texts, stats, apiKey creation, starting and stopping SmsListenerService, the one-time
 * subscription prompt, navigation and the ban dialog. Each test signs up a fresh account and opens
 * screens. It then changes documents through adminSets or addTxn and asserts what the screens show
 * right after. One test destroys every resumed screen first and checks that later changes reach
 * none of them.
 */
package com.zendetor.app

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.zendetor.app.AppTestSupport.auth
import com.zendetor.app.AppTestSupport.click
import com.zendetor.app.AppTestSupport.signUp
import com.zendetor.app.service.SmsListenerService
import com.zendetor.app.ui.AppNotificationsActivity
import com.zendetor.app.ui.DocsWebViewActivity
import com.zendetor.app.ui.LoginActivity
import com.zendetor.app.ui.NotificationSettingsActivity
import com.zendetor.app.ui.ProfileActivity
import com.zendetor.app.ui.SubscriptionActivity
import com.zendetor.app.ui.TransactionHistoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * Shadow of the application, where Robolectric records started and stopped services in order.
     */
    private val app get() = shadowOf(getApplication())
    /**
     * Stat views in the same order as the expected list below.
     */
    private val stats = listOf(R.id.tvStatTotal, R.id.tvStatSuccess, R.id.tvStatPending, R.id.tvStatRejected,
        R.id.tvStatHighValue, R.id.tvStatToday, R.id.tvStatMonthly)

    @Test
    fun statusFollowsKycAndPlanStatsCountOwnTransactionsAndSmsServiceFollowsStatus() {
        val uid = signUp("kycStatus" to "pending")
        val now = System.currentTimeMillis()
        // Own transactions: 1,500.75 approved today, 300 approved 40 days ago, 10,000 pending and
        // 2,000 rejected today. The 50,000 one belongs to another uid and is left out. That gives
        // total 4, success 2, pending 1, rejected 1 and high value 1 (the 10,000). Today and
        // monthly both show ৳1500: the approved 1,500.75 with its decimals dropped, since the 300
        // is 40 days old.
        addTxn(uid, "approved", "1500.75", now)
        addTxn(uid, "approved", "300", now - 40 * DAY)
        addTxn(uid, "pending", "10000", now)
        addTxn(uid, "rejected", "2000", now)
        addTxn("someone-else", "approved", "50000", now)
        val dash = openDashboard()
        // With no threshold of the merchant's own, "High value" counts from 10,000, as everywhere else.
        assertEquals(listOf("4", "2", "1", "1", "1", "৳1500", "৳1500"), stats.map { dash.text(it) })
        fun status() = dash.text(R.id.tvServiceLive) to dash.text(R.id.tvServiceLabel)
        assertEquals("INACTIVE" to "KYC is pending admin review", status())
        // The service is started even while KYC is pending.
        assertEquals(SmsListenerService::class.java.name, app.nextStartedService.component!!.className)

        adminSets(uid, "kycStatus" to "rejected")
        assertEquals("INACTIVE" to "KYC was rejected — resubmit to continue", status())
        // A rejected KYC stops the same service.
        assertEquals(SmsListenerService::class.java.name, app.nextStoppedService.component!!.className)
        adminSets(uid, "kycStatus" to "approved")
        assertEquals("INACTIVE" to "Choose a subscription to activate", status())
        // Approved KYC without a plan creates no apiKey yet.
        assertNull(userDoc(uid).getString("apiKey"))

        adminSets(uid, "subscriptionStatus" to "active", "subscriptionPlan" to "30 Days", "subscriptionExpiry" to now + 30 * DAY)
        assertEquals("LIVE" to "bKash • Nagad • Rocket monitoring", status())
        assertTrue(userDoc(uid).getString("apiKey")!!.matches(Regex("SPV-[A-HJ-NP-Z2-9]{8}-[A-HJ-NP-Z2-9]{8}")))
        assertEquals(SmsListenerService::class.java.name, app.nextStartedService.component!!.className)
    }

    @Test
    fun subscriptionPromptShowsOnceThenButtonsAndTabsOpenTheirScreens() {
        val uid = signUp("kycStatus" to "approved")
        var dash = openDashboard()
        // An approved account without a plan gets the plan prompt. The flag written to its
        // document keeps the prompt from showing again.
        assertTrue(dialog().message().startsWith("Your KYC is verified! Choose a plan"))
        assertEquals(true, userDoc(uid).getBoolean("subscriptionPromptShown"))
        dialog().press(BUTTON_POSITIVE)
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(dash).nextStartedActivity.component!!.className)
        val shown = ShadowDialog.getShownDialogs().size
        dash = openDashboard()
        // Reopening the dashboard adds no dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        click(dash, R.id.btnViewDocs)
        val docs = shadowOf(dash).nextStartedActivity
        assertEquals(DocsWebViewActivity::class.java.name to "https://docs.example", docs.component!!.className to docs.getStringExtra("url"))
        click(dash, R.id.btnContactSupport)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(dash).nextStartedActivity.action)
        // Each button or tab opens its own screen; TransactionHistoryActivity is reached from two
        // of them.
        mapOf(R.id.btnNotifications to AppNotificationsActivity::class.java, R.id.btnFullSummary to TransactionHistoryActivity::class.java,
            R.id.navPayments to TransactionHistoryActivity::class.java, R.id.navAlerts to NotificationSettingsActivity::class.java,
            R.id.navAccount to ProfileActivity::class.java).forEach { (id, screen) ->
            click(dash, id)
            assertEquals(screen.name, shadowOf(dash).nextStartedActivity.component!!.className)
        }
        // At least one of these navigations finishes the dashboard.
        assertTrue(dash.isFinishing)
    }

    @Test
    fun closedScreensNoLongerFollowTheAccountNorStartTheSmsService() {
        // Renaming, KYC and plan changes, 2FA, a wallet number and a new transaction must leave
        // every captured text unchanged and start no service.
        val uid = signUp()
        fromDashboard<Activity>(R.id.navPayments)
        fromProfile<Activity>(R.id.btnProfileSubscription)
        for (item in listOf(R.id.menuApiConfigure, R.id.menuSettings, R.id.menuSecurity)) AccountSteps.fromMenu<Activity>(AccountSteps.profile(), item)
        // Every screen opened above that is still resumed; each is destroyed before the account
        // changes.
        val screens = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).toList()
        screens.forEach(AppTestSupport::destroy)
        fun texts() = screens.map { screen ->
            val out = mutableListOf(screen.javaClass.simpleName)
            // Depth-first walk of the view tree that collects each TextView's text in order,
            // giving one flat list per screen headed by its class name.
            fun walk(v: View) { if (v is TextView) out += v.text.toString(); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
            walk(screen.window.decorView)
            out
        }
        val before = texts()
        adminSets(uid, "name" to "Renamed Shop", "kycStatus" to "pending", "subscriptionStatus" to "pending",
            "twoFactorEnabled" to true, "walletBkash" to "01711000000")
        addTxn(uid, "approved", "250", System.currentTimeMillis())
        assertEquals(before, texts())
        assertNull(app.nextStartedService)
    }

    @Test
    fun banDialogSignsOutToLogin() {
        val uid = signUp("kycStatus" to "pending")
        val dash = openDashboard()
        adminSets(uid, "banned" to true, "banReason" to "Chargebacks")
        // The reason follows the fixed text after a blank line.
        assertEquals("Your account has been suspended.\n\nReason: Chargebacks", dialog().message())
        // The dialog cannot be cancelled, and its button signs out and opens LoginActivity.
        assertFalse(shadowOf(dialog()).isCancelable)
        dialog().press(BUTTON_POSITIVE)
        assertNull(auth.currentUser)
        assertEquals(LoginActivity::class.java.name, shadowOf(dash).nextStartedActivity.component!!.className)
        assertTrue(dash.isFinishing)
    }
}
