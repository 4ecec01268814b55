/*
 * Drives the app against StubServer for the jobs that go over the network: SMS payments reported
 * through SmsListenerService, the subscription checkout, the merchant sync, and the update offer,
 * download and install. Each test signs up a fresh account, starts a screen, then polls with
 * waitFor, because the answers arrive on other threads. Tests that expect nothing to happen sleep
 * and idle once before checking that it did not. Downloads never finish by themselves:
 * completeDownload writes the bytes and marks the request successful, using the DeviceDownloads
 * shadow that the class @Config installs. tearDown undoes the StubServer settings that single
 * tests change.
 */
package com.zendetor.app

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_SMS
import android.Manifest.permission.RECEIVE_SMS
import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.CursorWrapper
import android.os.Looper
import android.provider.Telephony
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zendetor.app.AppTestSupport.click
import com.zendetor.app.AppTestSupport.context
import com.zendetor.app.AppTestSupport.db
import com.zendetor.app.AppTestSupport.idle
import com.zendetor.app.AppTestSupport.signUp
import com.zendetor.app.AppTestSupport.waitFor
import com.zendetor.app.service.SmsListenerService
import com.zendetor.app.ui.DashboardActivity
import com.zendetor.app.ui.SubscriptionActivity
import com.zendetor.stubs.StubServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowDialog

/** The jobs that talk to the merchant backend and the update server (the stand-in in stubs/). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BackendJobsTest.DeviceDownloads::class])
class BackendJobsTest {
    /**
     * Robolectric's download service as the device's: a new download is pending, and the cursor has the
     * column count and reason that Robolectric's lacks.
     */
    @Implements(DownloadManager::class)
    class DeviceDownloads : ShadowDownloadManager() {
        /**
         * Marks each new request pending right after Robolectric records it. The app then sees a
         * download in progress until completeDownload sets it to successful.
         */
        @Implementation
        override fun enqueue(request: DownloadManager.Request) = super.enqueue(request).also { shadowOf(request).status = DownloadManager.STATUS_PENDING }

        /**
         * Wraps Robolectric's cursor instead of replacing it, so row data still comes from the
         * recorded requests. Only the two reads below answer differently.
         */
        @Implementation
        override fun query(query: DownloadManager.Query): Cursor = object : CursorWrapper(super.query(query)) {
            // Reports 10 columns whatever the wrapped cursor holds.
            override fun getColumnCount() = 10

            // Answers 0 for the reason column and passes every other integer read through
            // unchanged.
            override fun getInt(columnIndex: Int) = if (columnIndex == getColumnIndex(DownloadManager.COLUMN_REASON)) 0 else super.getInt(columnIndex)
        }
    }

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1,000 = 86,400,000.
     */
    private val day = 86_400_000L

    @Before
    fun setUp() {
        // Started before each test, before any screen opens and reaches for the network.
        StubServer.start()
        // The installer intents checked below carry com.zendetor.app.fileprovider URIs, which must
        // resolve against this test's new folders.
        AppTestSupport.forgetFileProviderRoots()
        // The dashboard asks for these at start; granted, it opens no permission screen in between.
        shadowOf(context as Application).grantPermissions(CAMERA, RECEIVE_SMS, READ_SMS, POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        // Publishes version 0 with no file, taking back any release a test offered.
        StubServer.publish(0, "", null)
        // Restores the five-minute payment window (5 × 60,000 = 300,000 ms), which the checkout
        // test shortens to three seconds.
        StubServer.paymentWindowMs = 5 * 60_000L
    }

    /**
     * An account with approved KYC and an active plan that expires 30 days out, 30 × 86,400,000 =
     * 2,592,000,000 ms from now.
     */
    private fun activeMerchant() =
        signUp("kycStatus" to "approved", "subscriptionStatus" to "active", "subscriptionExpiry" to System.currentTimeMillis() + 30 * day)

    /**
     * Every transactions document whose uid field equals [uid]. Callers read it inside waitFor or
     * after idle.
     */
    private fun transactionsOf(uid: String) = db.collection("transactions").whereEqualTo("uid", uid).get().result.toList()

    /** An SMS_RECEIVED broadcast as the radio delivers it: one GSM SMS-DELIVER PDU per part. */
    private fun sms(sender: String, vararg parts: String): Intent {
        // Packs each character's 7 bits end to end, lowest bits first. Two characters give 14
        // bits, so two bytes. Five characters give 35 bits: four full bytes from the loop, then
        // three leftover bits written as a fifth byte.
        fun septets(text: String): ByteArray { // GSM 7-bit packing; the characters used share ASCII's codes
            val out = ByteArrayOutputStream()
            var bits = 0L
            var count = 0
            for (c in text) {
                bits = bits or (c.code.toLong() shl count)
                count += 7
                // Flushes whole bytes as soon as eight bits are held. At most 14 bits are ever
                // pending, so the Long cannot overflow.
                while (count >= 8) { out.write((bits and 0xFF).toInt()); bits = bits ushr 8; count -= 8 }
            }
            // The last character's leftover bits go out as a final, partly filled byte.
            if (count > 0) out.write(bits.toInt())
            return out.toByteArray()
        }
        // The sender's length in 4-bit units. For "bKash": 5 characters make 35 bits, and (35 + 3)
        // / 4 = 9, which is 35 / 4 rounded up.
        val address = byteArrayOf(((sender.length * 7 + 3) / 4).toByte(), 0xD0.toByte()) + septets(sender)
        // Each part becomes its own PDU with the same sender and header bytes. The byte before the
        // text is its character count, since each character takes one septet.
        val pdus = parts.map { text ->
            byteArrayOf(0x00, 0x04) + address + byteArrayOf(0x00, 0x00, 0x62, 0x21, 0x11, 0x01, 0x30, 0x00, 0x00) + text.length.toByte() + septets(text)
        }
        // The PDUs go in as an Object array, and the 3gpp format names the GSM encoding they use.
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus.toTypedArray<Any>()).putExtra("format", "3gpp")
    }

    /**
     * Three SMS broadcasts go out; exactly one must become a transaction, reported under the
     * merchant's key and counted in the dashboard stats.
     */
    @Test
    fun paymentSmsIsReportedWithTheMerchantsKeyAndShowsInTheDashboardStats() {
        val uid = activeMerchant()
        val dashboard = openDashboard()
        // Polls until the user document has an apiKey, so reporting is tested only once that key
        // exists.
        waitFor { db.collection("users").document(uid).get().result.getString("apiKey") != null }
        // Robolectric only records the dashboard's startService call. The service is then built
        // and started by hand with that same intent.
        val started = shadowOf(dashboard.application).nextStartedService
        assertEquals(SmsListenerService::class.java.name, started.component!!.className)
        Robolectric.buildService(SmsListenerService::class.java, started).create().startCommand(0, 1)

        // The first broadcast is a two-part bKash message whose TrxID sits in the second part. The
        // next comes from a phone number, and the last has no TrxID.
        context.sendBroadcast(sms("bKash", "You have received Tk 1250.00 from 01712345678. Fee Tk 0.00. ", "Balance Tk 5000.00. TrxID 9A7B6C5D4E at 18/12/2026"))
        context.sendBroadcast(sms("01999999999", "You have received Tk 70.00. TrxID ZZZ111"))
        context.sendBroadcast(sms("bKash", "You have received Tk 90.00 from 01712345678."))
        waitFor { transactionsOf(uid).isNotEmpty() }

        // single() also fails if either of the other two messages produced a transaction.
        val payment = transactionsOf(uid).single()
        // The amount keeps the two decimals from the text, and the report starts out as pending.
        assertEquals(listOf("9A7B6C5D4E", "bKash", "1250.00", "pending"), listOf("transactionId", "provider", "amount", "status").map { payment.getString(it) })
        // Waits until the dashboard stats show the stored transaction: one pending and one in
        // total.
        waitFor { dashboard.findViewById<TextView>(R.id.tvStatPending).text == "1" }
        assertEquals("1", dashboard.findViewById<TextView>(R.id.tvStatTotal).text)
    }

    @Test
    fun merchantWithoutApiKeyReportsNothing() {
        // KYC is still pending and the account has no subscription fields, so no apiKey is
        // expected on it.
        val uid = signUp("kycStatus" to "pending")
        val dashboard = returningStart()
        // Only create() is called here, not startCommand, and the broadcast below must still store
        // nothing.
        Robolectric.buildService(SmsListenerService::class.java, shadowOf(dashboard.application).nextStartedService).create()
        context.sendBroadcast(sms("bKash", "You have received Tk 300.00 from 01712345678. TrxID 1A2B3C4D5E"))
        // A single idle instead of waitFor, because the check is that nothing appears.
        idle()
        assertTrue(transactionsOf(uid).isEmpty())
    }

    @Test
    fun activeMerchantsDashboardSyncsWithTheBackend() {
        val uid = activeMerchant()
        returningStart()
        // Passes once StubServer has recorded a sync for this uid.
        waitFor { uid in StubServer.syncedMerchants }
    }

    /**
     * The three-second window set here lets the unpaid checkout lapse during the test. The
     * dashboard's subscription prompt leads to the plan screen through its positive button.
     */
    @Test
    fun paidPlanOpensACheckoutLinkWhoseUnpaidWindowEndsByItselfAndAnUpgradeKeepsTheRunningPlan() {
        StubServer.paymentWindowMs = 3_000
        val uid = signUp("kycStatus" to "approved")
        val dashboard = returningStart()
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        val subscription = AppTestSupport.next<SubscriptionActivity>(dashboard)
        click(subscription, R.id.plan30)
        // The 30-day plan's price shows on the pay button before paying.
        assertEquals("Pay ৳99", subscription.findViewById<TextView>(R.id.btnSubmitPayment).text)
        click(subscription, R.id.btnSubmitPayment)

        // The checkout link opens as an ACTION_VIEW intent. It is waited for because it follows a
        // network reply.
        waitFor { shadowOf(subscription).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertTrue(shadowOf(subscription).nextStartedActivity.dataString!!.startsWith("https://merchant-backend.example/pay/"))
        val title = subscription.findViewById<TextView>(R.id.tvPendingTitle)
        val countdown = subscription.findViewById<TextView>(R.id.tvPendingCountdown)
        waitFor { subscription.findViewById<View>(R.id.layoutSubPending).isShown && title.text == "Payment link active" }
        // Polling takes the stand-in's window (three seconds here) while the link is pending.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); countdown.text.startsWith("00:0") }
        // While the link is live, both the plan screen and the dashboard report the payment as
        // pending.
        assertEquals("Payment link active", title.text)
        assertEquals("Subscription payment is pending review", dashboard.text(R.id.tvServiceLabel))

        // The backend ends the unpaid request by its own clock, with no screen open to ask for it.
        subscription.finish()
        waitFor { userDoc(uid).getString("subscriptionStatus") == "expired" }
        // The dashboard follows the expired status back to asking for a plan.
        waitFor { dashboard.text(R.id.tvServiceLabel) == "Choose a subscription to activate" }

        // An active 30-day plan with 20 days left before the 90-day plan is chosen.
        adminSets(uid, "subscriptionStatus" to "active", "subscriptionPlan" to "30 Days", "subscriptionExpiry" to System.currentTimeMillis() + 20 * day)
        val upgrade = fromProfile<SubscriptionActivity>(R.id.btnProfileSubscription)
        click(upgrade, R.id.plan90)
        click(upgrade, R.id.btnSubmitPayment)
        waitFor { shadowOf(upgrade).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        // Starting the upgrade's checkout keeps the running plan active and the dashboard LIVE.
        assertEquals("active", userDoc(uid).getString("subscriptionStatus"))
        assertEquals("LIVE", dashboard.text(R.id.tvServiceLive))
    }

    /**
     * The latest dialog if it is an AlertDialog; null when none has shown since the last reset.
     */
    private fun updateDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    /**
     * Version 129 is offered. The negative button stores it as dismissed, and a second start must
     * not offer it again.
     */
    @Test
    fun newerReleaseIsOfferedAndLaterKeepsThatVersionFromBeingOfferedAgain() {
        signUp()
        StubServer.publish(129, "1.2.9", "apk".toByteArray())
        returningStart()
        waitFor { updateDialog()?.isShowing == true }
        updateDialog()!!.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(129, context.getSharedPreferences("spv_update", Context.MODE_PRIVATE).getInt("dismissed_version", 0))

        // Clears the recorded dialogs, so a null below can only mean no new dialog appeared.
        ShadowDialog.reset()
        returningStart()
        // Gives the update check on other threads time to answer, then idles. waitFor cannot wait
        // for something that should not happen.
        Thread.sleep(1500)
        idle()
        assertNull(updateDialog())
    }

    /**
     * Publishes 1.3.0 (code 130) with [apk] as its file, opens the dashboard and accepts the
     * offer, which enqueues the download.
     */
    private fun startUpdate(apk: ByteArray): DashboardActivity {
        StubServer.publish(130, "1.3.0", apk)
        val dashboard = openDashboard()
        waitFor { updateDialog()?.isShowing == true }
        updateDialog()!!.press(DialogInterface.BUTTON_POSITIVE)
        return dashboard
    }

    /** Plays the device's download service: the served bytes land where the request writes them. */
    private fun completeDownload(bytes: ByteArray) {
        // The app keeps its running download's id under download_id; -1 is only the default when
        // none is stored.
        val id = context.getSharedPreferences("spv_update_download", Context.MODE_PRIVATE).getLong("download_id", -1)
        val request = shadowOf(context.getSystemService(DownloadManager::class.java)).getRequest(id)
        // Creates the destination's folders before writing the bytes there.
        File(shadowOf(request).destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        // Success is set last, after the file exists, so the app never sees a finished download
        // without its file.
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
    }

    @Test
    fun updateNowDownloadsChecksTheSha256AndOpensTheInstaller() {
        signUp()
        // Allows package installs from this app, so the flow can go on to open the installer.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        val apk = "release 1.3.0".toByteArray()
        val dashboard = startUpdate(apk)
        completeDownload(apk)

        // Each pass advances the looper clock by half a second, until a started activity carries a
        // MIME type, which marks the installer intent.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); shadowOf(dashboard).peekNextStartedActivity()?.type != null }
        val installer = shadowOf(dashboard).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("com.zendetor.app.fileprovider", installer.data!!.authority)
    }

    /**
     * The bytes written into the download differ from those published with version 130, so the
     * file fails its SHA-256 check.
     */
    @Test
    fun downloadThatDoesNotMatchItsSha256IsRefusedAndForgotten() {
        signUp()
        startUpdate("release 1.3.0".toByteArray())
        completeDownload("tampered".toByteArray())

        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); AppTestSupport.toast() != null }
        assertEquals("The update could not be verified. Please download it again.", AppTestSupport.toast())
        // Refusing the file also clears every entry in spv_update_download, the stored download id
        // among them.
        assertTrue(context.getSharedPreferences("spv_update_download", Context.MODE_PRIVATE).all.isEmpty())
    }

    @Test
    fun pendingDownloadIsResumedAfterARestart() {
        signUp()
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        val apk = "release 1.3.0".toByteArray()
        // Finishing the dashboard leaves the download enqueued. Publishing version 0 afterwards
        // means the restart has no new release to offer.
        startUpdate(apk).finish()
        StubServer.publish(0, "", null)

        val restarted = openDashboard()
        // A dialog is showing as soon as the restarted dashboard opens, before the download
        // completes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        completeDownload(apk)
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); shadowOf(restarted).peekNextStartedActivity()?.type != null }
        assertEquals("com.zendetor.app.fileprovider", shadowOf(restarted).nextStartedActivity.data!!.authority)
    }

    @Test
    fun manifestWithoutHttpsUrlOrProperSha256IsNotOffered() {
        signUp()
        // Two manifests in turn: a plain http URL with no digest, then no URL with a six-character
        // digest.
        for ((url, sha) in listOf("http://updates.example/a.apk" to null, null to "abc123")) {
            StubServer.publish(131, "1.3.1", "apk".toByteArray(), downloadUrl = url, sha256 = sha)
            ShadowDialog.reset()
            returningStart()
            Thread.sleep(1500)
            idle()
            assertNull(updateDialog())
        }
    }
}
