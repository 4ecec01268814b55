package com.zendetor.app

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_SMS
import android.Manifest.permission.RECEIVE_SMS
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.zendetor.app.AccountSteps.allow
import com.zendetor.app.AccountSteps.current
import com.zendetor.app.AccountSteps.exemptFromBatteryOptimization
import com.zendetor.app.AccountSteps.freshTheme
import com.zendetor.app.AccountSteps.fromMenu
import com.zendetor.app.AccountSteps.image
import com.zendetor.app.AccountSteps.opened
import com.zendetor.app.AccountSteps.prefs
import com.zendetor.app.AccountSteps.profile
import com.zendetor.app.AccountSteps.register
import com.zendetor.app.AccountSteps.type
import com.zendetor.app.AppTestSupport.PASSWORD
import com.zendetor.app.AppTestSupport.auth
import com.zendetor.app.AppTestSupport.click
import com.zendetor.app.AppTestSupport.context
import com.zendetor.app.AppTestSupport.db
import com.zendetor.app.AppTestSupport.idle
import com.zendetor.app.AppTestSupport.launchApp
import com.zendetor.app.AppTestSupport.next
import com.zendetor.app.AppTestSupport.signUp
import com.zendetor.app.AppTestSupport.start
import com.zendetor.app.AppTestSupport.toast
import com.zendetor.app.AppTestSupport.waitFor
import com.zendetor.app.service.SmsListenerService
import com.zendetor.app.ui.*
import com.zendetor.app.util.ThemePrefs
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @Before @After fun theme() = freshTheme()

    @Test
    fun welcomeWaitsForEachPermissionThenThemeThenOpensLogin() {
        auth.signOut()
        prefs.edit().clear().commit()
        val w = launchApp() as WelcomeActivity
        assertEquals("1 of 6", w.text(R.id.tvWelcomeStep))
        click(w, R.id.btnGetStarted)
        val next = w.findViewById<View>(R.id.btnWelcomeNext)
        fun at(step: Int) {
            assertEquals("$step of 6", w.text(R.id.tvWelcomeStep))
            assertFalse(next.isEnabled)
            next.performClick()
            assertEquals("$step of 6", w.text(R.id.tvWelcomeStep))
        }
        listOf(arrayOf(POST_NOTIFICATIONS), arrayOf(CAMERA), arrayOf(READ_SMS, RECEIVE_SMS)).forEachIndexed { i, perms ->
            at(i + 2)
            // Only one of the two SMS permissions keeps Next disabled.
            if (perms.size > 1) allow(w, R.id.btnWelcomeAllow, perms[0]).also { assertFalse(next.isEnabled) }
            allow(w, R.id.btnWelcomeAllow, *perms)
            assertTrue(next.isEnabled && w.findViewById<View>(R.id.tvPermissionGranted).isShown)
            click(w, R.id.btnWelcomeNext)
        }
        at(5)
        click(w, R.id.btnWelcomeAllow)
        val settings = shadowOf(w).nextStartedActivityForResult
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.intent.action)
        exemptFromBatteryOptimization()
        shadowOf(w).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        idle()
        click(w, R.id.btnWelcomeNext)
        assertEquals("6 of 6", w.text(R.id.tvWelcomeStep))
        w.findViewById<View>(R.id.switchWelcomeTheme).performClick()
        idle()
        assertTrue(ThemePrefs.isDarkMode(context))
        val shown = current(WelcomeActivity::class.java)
        assertEquals("6 of 6", shown.text(R.id.tvWelcomeStep))
        click(shown, R.id.btnWelcomeNext)
        assertEquals(LoginActivity::class.java.name, opened(shown))
        assertTrue(prefs.getBoolean("welcome_seen", false))
    }

    @Test
    fun onboardingSavesThemeWalksPermissionStepsThenOpensKycAndBackOpensDashboard() {
        val uid = signUp()
        val intent = Intent(context, OnboardingActivity::class.java)
        start<OnboardingActivity>(intent).let { o ->
            click(o, R.id.btnChooseDark)
            assertEquals(View.VISIBLE, o.findViewById<View>(R.id.ivDarkSelected).visibility)
            assertEquals(View.INVISIBLE, o.findViewById<View>(R.id.ivLightSelected).visibility)
            click(o, R.id.btnThemeContinue)
            idle()
        }
        assertTrue(ThemePrefs.isDarkMode(context))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals("dark", userDoc(uid).getString("themeMode"))
        val o = current(OnboardingActivity::class.java)
        listOf("Allow notifications" to arrayOf(POST_NOTIFICATIONS), "Allow SMS reading" to arrayOf(READ_SMS, RECEIVE_SMS),
            "Allow camera" to arrayOf(CAMERA), "Allow background monitoring" to arrayOf()).forEachIndexed { i, (title, perms) ->
            assertEquals("Step ${i + 2} of 6 • $title", o.text(R.id.tvOnboardingStep))
            assertEquals("Not allowed yet", o.text(R.id.tvPermissionStatus))
            if (perms.isNotEmpty()) allow(o, R.id.btnAllowOnboardingPermission, *perms)
            else exemptFromBatteryOptimization().also { click(o, R.id.btnAllowOnboardingPermission) }
            assertEquals("Allowed", o.text(R.id.tvPermissionStatus))
            if (i < 3) click(o, R.id.btnPermissionNext)
        }
        assertEquals("Continue to KYC", o.text(R.id.btnPermissionNext))
        click(o, R.id.btnPermissionNext)
        assertEquals(KYCActivity::class.java.name, opened(o))
        val again = start<OnboardingActivity>(intent)
        again.onBackPressed()
        assertEquals(DashboardActivity::class.java.name, opened(again))
    }

    @Test
    fun registerShowsRulesRefusesBadInputAndCreatesAccountAfterPrivacyAccept() {
        auth.signOut()
        val r = register()
        val email = "${UUID.randomUUID()}@shop.example"
        type(r, R.id.etName, "Rahim Traders")
        type(r, R.id.etEmail, email)
        type(r, R.id.etWebsite, "https://shop.example")
        type(r, R.id.etPassword, "abc")
        assertEquals("✕  8–16 characters", r.text(R.id.tvPasswordRuleLength))
        assertEquals("✓  At least one lowercase letter", r.text(R.id.tvPasswordRuleLowercase))
        click(r, R.id.tvPrivacyLink)
        val asked = shadowOf(r).nextStartedActivityForResult
        val policy = start<PrivacyPolicyActivity>(asked.intent)
        assertTrue(policy.text(R.id.tvPrivacyBody).isNotBlank())
        click(policy, R.id.btnPrivacyAccept)
        assertTrue(policy.isFinishing)
        shadowOf(r).receiveResult(asked.intent, shadowOf(policy).resultCode, shadowOf(policy).resultIntent)
        assertTrue(r.findViewById<CheckBox>(R.id.cbPrivacyPolicy).isChecked)
        val btn = r.findViewById<View>(R.id.btnRegister)
        assertFalse(btn.isEnabled)
        btn.performClick()
        assertEquals("Use a strong password that meets all requirements.", toast())
        type(r, R.id.etPassword, PASSWORD)
        assertEquals("✓  8–16 characters", r.text(R.id.tvPasswordRuleLength))
        assertTrue(btn.isEnabled)
        type(r, R.id.etName, "")
        click(r, R.id.btnRegister)
        assertEquals("Please fill all required fields", toast())
        assertNull(auth.currentUser)
        type(r, R.id.etName, "Rahim Traders")
        click(r, R.id.btnRegister)
        idle()
        val uid = auth.currentUser!!.uid
        assertEquals(email, auth.currentUser!!.email)
        val doc = userDoc(uid)
        assertEquals(listOf("Rahim Traders", email, "https://shop.example"), listOf("name", "email", "website").map { doc.getString(it) })
        assertEquals(true, doc.getBoolean("privacyPolicyAccepted"))
        val dash = shadowOf(r).nextStartedActivity
        assertEquals(DashboardActivity::class.java.name, dash.component!!.className)
        assertTrue(dash.getBooleanExtra("showKycPrompt", false))
    }

    @Test
    fun signInNeedsPrivacyAndRightPasswordAndSignOutStopsSmsServiceAndReturnsToLogin() {
        // The register rules take a space as the special character, also at the end.
        val email = "${UUID.randomUUID()}@shop.example"
        auth.createUserWithEmailAndPassword(email, "Shop 2024 ")
        auth.signOut()
        val login = returningStart() as LoginActivity
        val btn = login.findViewById<View>(R.id.btnLogin)
        type(login, R.id.etEmail, email)
        type(login, R.id.etPassword, "Shop 2024")
        assertFalse(btn.isEnabled)
        login.findViewById<View>(R.id.cbPrivacyPolicy).performClick()
        assertTrue(btn.isEnabled)
        click(login, R.id.btnLogin)
        idle()
        assertEquals("Unable to sign in. Check your credentials and try again.", toast())
        assertTrue(btn.isEnabled)
        assertNull(auth.currentUser)
        type(login, R.id.etPassword, "Shop 2024 ")
        click(login, R.id.btnLogin)
        idle()
        assertEquals(email, auth.currentUser?.email)
        val dash = next<DashboardActivity>(login)
        click(dash, R.id.navAccount)
        val p = next<ProfileActivity>(dash)
        val app = shadowOf(p.application)
        while (app.nextStoppedService != null) Unit
        click(p, R.id.btnLogout)
        assertEquals(SmsListenerService::class.java.name, app.nextStoppedService.component!!.className)
        assertNull(auth.currentUser)
        assertEquals(LoginActivity::class.java, next<Activity>(p).javaClass)
    }

    @Test
    fun profileShowsUserAndBadgesAndItsMenuAndTabsOpenTheirScreens() {
        val logo = "data:image/jpeg;base64," + Base64.encodeToString(image(Bitmap.CompressFormat.JPEG), Base64.NO_WRAP)
        signUp("phone" to "01711000000", "nationality" to "Nepal", "kycStatus" to "approved", "brandLogoDataUrl" to logo,
            "subscriptionStatus" to "active", "subscriptionExpiry" to System.currentTimeMillis() + 86_400_000)
        val p = profile()
        // The 64x48 logo, cut to its centred square.
        assertEquals(48, (p.findViewById<ImageView>(R.id.ivAvatar).drawable as BitmapDrawable).bitmap.width)
        assertEquals(listOf("Test Shop", auth.currentUser!!.email, "Test Shop", "01711000000", "Nepal"),
            listOf(R.id.tvProfileName, R.id.tvProfileEmail, R.id.tvFullName, R.id.tvPhone, R.id.tvNationality).map { p.text(it) })
        assertTrue(p.findViewById<View>(R.id.badgeVerified).isShown && p.findViewById<View>(R.id.badgePro).isShown)
        mapOf(R.id.menuApiConfigure to PaymentSetupActivity::class.java, R.id.menuSettings to SettingsActivity::class.java,
            R.id.menuSecurity to SecurityActivity::class.java, R.id.menuAboutUs to AboutUsActivity::class.java)
            .forEach { (item, screen) -> assertEquals(screen, fromMenu<Activity>(p, item).javaClass) }
        mapOf(R.id.btnUpdateInfo to SettingsActivity::class.java, R.id.btnProfileSubscription to SubscriptionActivity::class.java,
            R.id.navDashboard to DashboardActivity::class.java, R.id.navPayments to TransactionHistoryActivity::class.java,
            R.id.navAlerts to NotificationSettingsActivity::class.java)
            .forEach { (view, screen) -> click(p, view); assertEquals(screen.name, opened(p)) }
    }

    @Test
    fun settingsSavesProfileThresholdLogoAndDarkModeAndShowsStatus() {
        val uid = signUp("kycStatus" to "pending", "subscriptionStatus" to "active",
            "subscriptionExpiry" to System.currentTimeMillis() + 3 * 86_400_000L + 3_600_000)
        val s = fromMenu<SettingsActivity>(profile(), R.id.menuSettings)
        assertEquals(listOf("Pending", "Active — 3 days remaining", "Test Shop"),
            listOf(R.id.tvKycStatus, R.id.tvSubStatus, R.id.etFullName).map { s.text(it) })
        type(s, R.id.etFullName, "Rahim Traders")
        type(s, R.id.etPhone, "01811000000")
        type(s, R.id.etNationality, "India")
        click(s, R.id.btnSaveProfile)
        idle()
        assertEquals("Profile updated!", toast())
        assertEquals(listOf("Rahim Traders", "01811000000", "India"), listOf("name", "phone", "nationality").map { userDoc(uid).getString(it) })
        type(s, R.id.etThreshold, "0")
        click(s, R.id.btnUpdateThreshold)
        assertEquals("Enter a valid amount", toast())
        assertNull(userDoc(uid).getDouble("highValueThreshold"))
        type(s, R.id.etThreshold, "25000.5")
        type(s, R.id.etFullName, "Rahim & Sons") // not saved: the threshold's write keeps it
        click(s, R.id.btnUpdateThreshold)
        idle()
        assertEquals("Threshold updated!", toast())
        assertEquals(25000.5, userDoc(uid).getDouble("highValueThreshold")!!, 0.0)
        assertEquals("Rahim & Sons", s.text(R.id.etFullName))

        val logo = File(context.cacheDir, "logo.png")
        logo.writeBytes(image(Bitmap.CompressFormat.PNG))
        click(s, R.id.btnUploadLogo)
        val pick = shadowOf(s).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(logo)))
        waitFor { toast() == "Brand logo saved to your account!" }
        val dataUrl = userDoc(uid).getString("brandLogoDataUrl")!!
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"))
        val bytes = Base64.decode(dataUrl.substringAfter(","), Base64.DEFAULT)
        assertEquals(64, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
        assertEquals("Logo uploaded", s.text(R.id.tvLogoStatus))

        s.findViewById<View>(R.id.switchDarkMode).performClick()
        idle()
        assertEquals("dark", userDoc(uid).getString("themeMode"))
        assertTrue(ThemePrefs.isDarkMode(context))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun securityRequestsTwoFactorAndSendsPasswordResetToSignedInEmail() {
        val uid = signUp()
        val email = auth.currentUser!!.email
        val s = fromMenu<SecurityActivity>(profile(), R.id.menuSecurity)
        assertEquals("Request 2FA to be enabled on your account", s.text(R.id.tv2faStatus))
        assertEquals("Complete KYC and activate a subscription to receive an API key automatically.", s.text(R.id.tvNewApiStatus))
        click(s, R.id.btnRequest2fa)
        idle()
        assertEquals("2FA request sent to admin!", toast())
        assertEquals("Request sent — awaiting admin approval", s.text(R.id.tv2faStatus))
        assertEquals(true, userDoc(uid).getBoolean("twoFaRequested"))
        val req = db.collection("security_requests").whereEqualTo("uid", uid).get().result.single()
        assertEquals(listOf("2fa", "pending"), listOf(req.getString("type"), req.getString("status")))
        click(s, R.id.btnChangePassword)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Send a password reset link to $email?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Reset link sent to $email", toast())
    }

    @Test
    fun aboutShowsVersionAndTogglesPrivacySection() {
        signUp()
        val a = fromMenu<AboutUsActivity>(profile(), R.id.menuAboutUs)
        assertTrue(a.text(R.id.tvAppVersion).startsWith("Version ${BuildConfig.VERSION_NAME} "))
        val body = a.findViewById<View>(R.id.layoutPrivacy)
        assertFalse(body.isShown)
        click(a, R.id.btnTogglePrivacy)
        assertTrue(body.isShown)
        assertEquals(180f, a.findViewById<View>(R.id.ivPrivacyChevron).rotation)
        click(a, R.id.btnTogglePrivacy)
        assertFalse(body.isShown)
    }
}

/** Steps of the account screens' tests, as the user takes them. */
internal object AccountSteps {
    fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    val prefs get() = context.getSharedPreferences("spv_prefs", 0)

    /** The resumed instance of [cls], also after a theme change has recreated it. */
    fun <T : Activity> current(cls: Class<T>): T =
        ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).filterIsInstance(cls).single()

    fun register(): RegisterActivity = returningStart().let { click(it, R.id.tvRegister); next(it) }

    fun profile(): ProfileActivity = returningStart().let { click(it, R.id.navAccount); next(it) }

    fun <T : Activity> fromMenu(p: ProfileActivity, item: Int): T {
        click(p, R.id.btnMoreMenu)
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(item, 0))
        return next(p)
    }

    fun image(format: Bitmap.CompressFormat) =
        ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(format, 90, it) }.toByteArray()

    fun exemptFromBatteryOptimization() =
        shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, true)

    /** Taps [allow] and answers the system's permission dialog, granting only [grant]. */
    fun allow(a: Activity, allow: Int, vararg grant: String) {
        click(a, allow)
        val req = shadowOf(a).lastRequestedPermission
        assertTrue(req.requestedPermissions.toList().containsAll(grant.toList()))
        shadowOf(a.application).grantPermissions(*grant)
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { if (req.requestedPermissions[it] in grant) 0 else -1 })
        idle()
    }

    /**
     * AppCompat recreates every screen it still holds on a theme change, also those that earlier tests
     * left behind (Robolectric never destroys them): forget them, and begin and end in the light theme.
     */
    fun freshTheme() {
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    /** The screen [a] asked for last. */
    fun opened(a: Activity): String = shadowOf(a).nextStartedActivity.component!!.className
}
