/*
 * Drives the merchant screens under Robolectric against the stubbed Firebase. It covers the KYC
 * gate on subscriptions, plan cards and badges, the one-time trial, API setup, notifications,
 * high-value alerts, transaction history and the docs viewer. Each test signs up a user with
 * preset fields and reaches a screen through the dashboard or profile the way a user would. It
 * then checks views, toasts, dialogs, started activities and the documents the screen wrote.
 * Several steps change the user document with adminSets while a screen is open, and expect that
 * screen to update.
 */
package com.zendetor.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zendetor.app.AppTestSupport.click
import com.zendetor.app.AppTestSupport.context
import com.zendetor.app.AppTestSupport.db
import com.zendetor.app.AppTestSupport.idle
import com.zendetor.app.AppTestSupport.next
import com.zendetor.app.AppTestSupport.signUp
import com.zendetor.app.AppTestSupport.start
import com.zendetor.app.AppTestSupport.toast
import com.zendetor.app.ui.DocsWebViewActivity
import com.zendetor.app.ui.KYCActivity
import com.zendetor.app.util.NotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class MerchantScreensTest {
    /**
     * Returns the container's child views in display order, so tests can read row texts and click
     * a given row.
     */
    private fun Activity.rows(container: Int) = findViewById<LinearLayout>(container).let { c ->
        (0 until c.childCount).map { c.getChildAt(it) }
    }

    @Test
    fun subscriptionIsGatedByKyc() {
        // Pending KYC is enough to block the subscription screen: it shows a dialog, and pressing
        // its positive button sends the user to KYC and closes the screen.
        signUp("kycStatus" to "pending")
        val sub = fromProfile<Activity>(R.id.btnProfileSubscription)
        assertEquals("You must complete KYC verification before subscribing.", dialog().message())
        dialog().press(BUTTON_POSITIVE)
        assertEquals(KYCActivity::class.java.name, shadowOf(sub).nextStartedActivity.component!!.className)
        assertTrue(sub.isFinishing)
    }

    @Test
    fun freeTrialStartsOnceWithApiKeyAndNotification() {
        val uid = signUp("kycStatus" to "approved", "subscriptionPromptShown" to true)
        var sub = fromProfile<Activity>(R.id.btnProfileSubscription)
        // Each plan card, when selected, sets the submit button's label to its own price or trial
        // text, so the last click leaves the trial selected for the submit below.
        for ((card, label) in listOf(R.id.plan30 to "Pay ৳99", R.id.plan90 to "Pay ৳280", R.id.plan365 to "Pay ৳999", R.id.planTrial to "Start 7-Day Free Trial")) {
            click(sub, card)
            assertEquals(label, sub.text(R.id.btnSubmitPayment))
        }
        // A user with no plan sees none of the IN USE / UPGRADE badges.
        assertFalse(listOf(R.id.badge30, R.id.badge90, R.id.badge365).any { sub.shown(it) })
        val now = System.currentTimeMillis()
        click(sub, R.id.btnSubmitPayment)
        idle()
        val user = userDoc(uid)
        assertEquals("trial" to "7-Day Free Trial", user.getString("subscriptionStatus") to user.getString("subscriptionPlan"))
        // The expiry must be within one minute (60 000 ms) of seven days after the click, which
        // allows for the time the test itself takes.
        assertEquals((now + 7 * DAY).toDouble(), user.getLong("subscriptionExpiry")!!.toDouble(), 60_000.0)
        assertEquals(true, user.getBoolean("trialClaimed"))
        assertTrue(user.getString("apiKey")!!.startsWith("SPV-"))
        // single() also asserts that exactly one notification was written for this user.
        val note = db.collection("notifications").whereEqualTo("uid", uid).get().result.single()
        assertEquals("Free Trial Started" to "api", note.getString("title") to note.getString("target"))
        assertEquals("Free trial activated!", toast())
        assertTrue(sub.isFinishing)

        // Moving the expiry one day into the past ends the trial. On reopening, the trial card is
        // hidden and the "used" notice shows, and a click on the trial card is refused with a
        // toast, because trialClaimed stays set.
        adminSets(uid, "subscriptionExpiry" to now - DAY)
        sub = fromProfile(R.id.btnProfileSubscription)
        assertTrue(!sub.shown(R.id.planTrial) && sub.shown(R.id.layoutTrialUsed))
        click(sub, R.id.planTrial)
        assertEquals("Your one-time free trial has already been used.", toast())
    }

    @Test
    fun activePlanShowsDaysLeftAndBadgesByTier() {
        // The extra minute keeps the remaining time above ten full days while the screen opens, so
        // the expected "10 days" holds.
        val uid = signUp("kycStatus" to "approved", "subscriptionStatus" to "active", "subscriptionPlan" to "30 Days",
            "subscriptionExpiry" to System.currentTimeMillis() + 10 * DAY + 60_000)
        val sub = fromProfile<Activity>(R.id.btnProfileSubscription)
        fun badges() = listOf(R.id.badge30, R.id.badge90, R.id.badge365).map { if (sub.shown(it)) sub.text(it) else "" }
        assertEquals("30 Days" to "10 days", sub.text(R.id.tvSubPlanName) to sub.text(R.id.tvSubDaysLeft))
        assertEquals(listOf("IN USE", "UPGRADE", "UPGRADE"), badges())
        assertEquals("Choose a Plan to Upgrade", sub.text(R.id.btnSubmitPayment))
        // On the 90-day tier the 30-day plan is a lower tier: no badge, and it is only selected.
        adminSets(uid, "subscriptionPlan" to "90 Days")
        assertEquals(listOf("", "IN USE", "UPGRADE"), badges())
        click(sub, R.id.plan30)
        assertEquals("Pay ৳99", sub.text(R.id.btnSubmitPayment))
    }

    @Test
    fun apiConfigureSavesWalletsOnceRequestsChangesAndRevealsTheKey() {
        val uid = signUp()
        val profile = fromDashboard<Activity>(R.id.navAccount)
        click(profile, R.id.btnMoreMenu)
        // The profile's overflow menu is a PopupMenu, so the test fetches the latest one and calls
        // its item listener directly to pick API Configure.
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menuApiConfigure))
        val setup = next<Activity>(profile)
        // The merchant ID is "SPV-" plus the first eight characters of the uid, upper-cased. For
        // example, a uid starting "a1b2c3d4" shows "SPV-A1B2C3D4".
        assertEquals("Merchant ID: SPV-${uid.take(8).uppercase()}", setup.text(R.id.tvMerchantId))
        assertEquals("Complete KYC to unlock your automatic API key", setup.text(R.id.tvApiStatus))
        fun wallets(bkash: String, nagad: String) {
            setup.findViewById<EditText>(R.id.etWalletBkash).setText(bkash)
            setup.findViewById<EditText>(R.id.etWalletNagad).setText(nagad)
            click(setup, R.id.btnSaveWallets)
            idle()
        }
        // Both fields empty is refused. The first non-empty save then writes straight to the user
        // document and sets walletsSet.
        wallets("", "")
        assertEquals("Add at least one payout wallet number.", toast())
        wallets("01711111111", "")
        assertEquals("01711111111" to true, userDoc(uid).getString("walletBkash") to userDoc(uid).getBoolean("walletsSet"))
        // Saving the same numbers again changes nothing and only shows a toast.
        wallets("01711111111", "")
        assertEquals("No wallet changes to submit.", toast())
        // Once wallets are set, a change needs confirming in a dialog. It is filed as a pending
        // request in wallet_change_requests, while the user document keeps the empty Nagad number
        // from the first save.
        wallets("01711111111", "01822222222")
        dialog().press(BUTTON_POSITIVE)
        val change = db.collection("wallet_change_requests").whereEqualTo("uid", uid).get().result.single()
        assertEquals("01822222222" to "pending", change.getString("walletNagad") to change.getString("status"))
        assertEquals("", userDoc(uid).getString("walletNagad"))

        // Each admin change below updates the status line of the open screen. KYC alone asks for a
        // subscription, and an active plan with a future expiry brings a key, which the idle()
        // lets the app write.
        adminSets(uid, "kycStatus" to "approved")
        assertEquals("An active subscription is required for API access", setup.text(R.id.tvApiStatus))
        adminSets(uid, "subscriptionStatus" to "active", "subscriptionExpiry" to System.currentTimeMillis() + DAY)
        idle()
        val key = userDoc(uid).getString("apiKey")!!
        assertEquals("API Active — protected by device authentication", setup.text(R.id.tvApiStatus))
        // Until device authentication succeeds, the key view must not contain the key. The shadow
        // biometric prompt then reports success and the full key appears.
        assertFalse(setup.text(R.id.tvApiKey).contains(key))
        click(setup, R.id.btnShowApiKey)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals(key, setup.text(R.id.tvApiKey))
        click(setup, R.id.btnCopyApi)
        assertEquals(key, context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        // The docs button opens DocsWebViewActivity and passes the page address in the "url"
        // extra.
        click(setup, R.id.btnViewDocs)
        val docs = shadowOf(setup).nextStartedActivity
        assertEquals(DocsWebViewActivity::class.java.name to "https://api-guide.example/api-configure.html", docs.component!!.className to docs.getStringExtra("url"))
    }

    @Test
    fun notificationsListNewestFirstAndATapMarksReadAndOpensTarget() {
        // The first user has no notifications, so the empty label shows. A second sign-up then
        // becomes the current user for the rest of the test.
        signUp()
        assertTrue(fromDashboard<Activity>(R.id.btnNotifications).shown(R.id.tvNotifEmpty))
        val uid = signUp()
        val now = System.currentTimeMillis()
        // Two notifications are written directly with past createdAt values, one day and two days
        // old, and a third goes through NotificationHelper.save. The list must put the helper's
        // one first, then sort by age.
        db.collection("notifications").add(mapOf("uid" to uid, "title" to "KYC Approved", "body" to "b", "target" to "kyc", "createdAt" to now - DAY, "read" to false))
        db.collection("notifications").add(mapOf("uid" to uid, "title" to "Old", "body" to "b", "target" to "api", "createdAt" to now - 2 * DAY, "read" to false))
        NotificationHelper.save(uid, "Newest", "b", "transactions")
        val list = fromDashboard<Activity>(R.id.btnNotifications)
        val rows = list.rows(R.id.notifContainer)
        assertEquals(listOf("Newest", "KYC Approved", "Old"), rows.map { it.findViewById<TextView>(R.id.tvNotifTitle).text.toString() })
        assertFalse(list.shown(R.id.tvNotifEmpty))
        // Tapping the middle row marks only that notification read, as the single() query shows.
        // It opens the screen named by its "kyc" target and closes the list.
        rows[1].performClick()
        idle()
        val read = db.collection("notifications").whereEqualTo("uid", uid).whereEqualTo("read", true).get().result.single()
        assertEquals("KYC Approved", read.getString("title"))
        assertEquals(KYCActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        assertTrue(list.isFinishing)
    }

    @Test
    fun highValueAlertsListOnlyTransactionsAtOrAboveTheThreshold() {
        // With a threshold of 5000, 6000 and the equal 5000 are listed and 4999.99 is not. The
        // pending status does not exclude a row, and rows of another uid are not shown.
        val uid = signUp("highValueThreshold" to 5000.0)
        val now = System.currentTimeMillis()
        addTxn(uid, "approved", "6000", now - 1000, "TX-BIG")
        addTxn(uid, "pending", "5000", now, "TX-EDGE")
        addTxn(uid, "approved", "4999.99", now)
        addTxn("someone-else", "approved", "9000", now)
        val alerts = fromDashboard<Activity>(R.id.navAlerts)
        assertEquals("Showing 2 high value entries", alerts.text(R.id.tvEntryCount))
        val rows = alerts.rows(R.id.containerHighValue)
        // Newest first: TX-EDGE at now comes before TX-BIG at now − 1000.
        assertEquals(listOf("TX-EDGE", "TX-BIG"), rows.map { it.findViewById<TextView>(R.id.tvTxnId).text.toString() })
        rows[1].performClick()
        // A row tap shows a dialog with the transaction's fields, with the status capitalised.
        assertEquals("Transaction ID: TX-BIG\nProvider: bKash\nAmount: ৳6000\nStatus: Approved", dialog().message())
    }

    @Test
    fun transactionHistoryTabsShowRowsOfTheirStatusWithHighValueFlagged() {
        // With a threshold of 1000, the flag bar marks 1500 and also the equal 1000 in the
        // rejected tab, but not 200 or 300. Each tab lists only rows of its own status.
        val uid = signUp("highValueThreshold" to 1000.0)
        val now = System.currentTimeMillis()
        addTxn(uid, "approved", "1500", now, "A-BIG")
        addTxn(uid, "approved", "200", now - 1000, "A-SMALL")
        addTxn(uid, "pending", "300", now, "P-1")
        addTxn(uid, "rejected", "1000", now, "R-1")
        val history = fromDashboard<Activity>(R.id.navPayments)
        fun tab(id: Int) = click(history, id).let {
            history.rows(R.id.containerTransactions).map { it.findViewById<TextView>(R.id.tvTxnId).text.toString() to (it.findViewById<View>(R.id.flagBar).visibility == View.VISIBLE) }
        }
        assertEquals(listOf("A-BIG" to true, "A-SMALL" to false), tab(R.id.tabSuccess))
        // The entry count is read after the success tab is selected, so it counts that tab's two
        // rows.
        assertEquals("Showing 2 transactions", history.text(R.id.tvEntryCount))
        assertEquals(listOf("P-1" to false), tab(R.id.tabPending))
        assertEquals(listOf("R-1" to true), tab(R.id.tabRejected))
    }

    @Test
    fun docsLoadOnlyTrustedPagesAndBlockOffHostLinks() {
        val page = "https://docs.northwind.example/api/keys"
        val docs = start<Activity>(Intent(context, DocsWebViewActivity::class.java).putExtra("url", page))
        val web = docs.findViewById<WebView>(R.id.docsWebView)
        // The page passed in the "url" extra is loaded as is.
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        fun blocked(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // Links on the same host over https stay in the viewer. Another host, or the same host
        // over plain http, is blocked (shouldOverrideUrlLoading returns true).
        assertFalse(blocked("https://docs.northwind.example/webhooks"))
        assertTrue(blocked("https://evil.example/phish"))
        assertTrue(blocked("http://docs.northwind.example/webhooks"))
        signUp()
        // The dashboard's docs button opens the viewer on the docs site's root address.
        val home = fromDashboard<Activity>(R.id.btnViewDocs)
        assertEquals("https://docs.northwind.example", shadowOf(home.findViewById<WebView>(R.id.docsWebView)).lastLoadedUrl)
    }
}
