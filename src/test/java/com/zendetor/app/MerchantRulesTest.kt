/*
 * Checks two merchant rules under Robolectric against the in-memory Firestore: when ApiKeyManager
 * gives a user an API key, and how the dashboard sums approved revenue for today and for the
 * month. Each case signs up a fresh user with preset fields, runs the main looper, and compares
 * what the app shows or reports with the stored documents.
 */
package com.zendetor.app

import com.zendetor.app.AppTestSupport.idle
import com.zendetor.app.AppTestSupport.signUp
import com.zendetor.app.util.ApiKeyManager
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MerchantRulesTest {
    @Test
    fun apiKeyIsIssuedOnlyWithApprovedKycAndAnUnexpiredPlanAndIsNeverReplaced() {
        val future = System.currentTimeMillis() + DAY
        // Signs up a new user with the given fields, asks for a key and runs pending work. The
        // starting value "no answer" makes the assert fail if the callback never runs, and the
        // assert also ties the reported key to the stored apiKey field.
        fun issue(vararg fields: Pair<String, Any?>): String? {
            val uid = signUp(*fields)
            var key: String? = "no answer"
            ApiKeyManager.ensureForCurrentUser { key = it }
            idle()
            assertEquals(key, userDoc(uid).getString("apiKey"))
            return key
        }
        assertNull(issue("kycStatus" to "pending", "subscriptionStatus" to "active", "subscriptionExpiry" to future))
        // future − 2 days is one day in the past, so an active but expired plan gets no key. The
        // "none" case below shows that a future expiry alone is not enough either.
        assertNull(issue("kycStatus" to "approved", "subscriptionStatus" to "active", "subscriptionExpiry" to future - 2 * DAY))
        assertNull(issue("kycStatus" to "approved", "subscriptionStatus" to "trial"))
        assertNull(issue("kycStatus" to "approved", "subscriptionStatus" to "none", "subscriptionExpiry" to future))
        assertEquals("SPV-KEPT", issue("apiKey" to "SPV-KEPT", "kycStatus" to "approved", "subscriptionStatus" to "active", "subscriptionExpiry" to future))
        // A trial with a future expiry qualifies just like an active plan, so all twenty users get
        // keys. The pattern leaves out I, O, 0 and 1, and twenty distinct values show that no key
        // repeats.
        val keys = (1..20).map { issue("kycStatus" to "approved", "subscriptionStatus" to if (it % 2 == 0) "active" else "trial", "subscriptionExpiry" to future)!! }
        assertTrue(keys.all { it.matches(Regex("SPV-[A-HJ-NP-Z2-9]{8}-[A-HJ-NP-Z2-9]{8}")) })
        assertEquals(20, keys.toSet().size)
    }

    @Test
    fun dashboardRevenueCountsApprovedTransactionsFromMidnightAndFromTheFirstOfTheMonth() {
        val uid = signUp("kycStatus" to "approved", "subscriptionPromptShown" to true)
        val cal = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        val todayStart = cal.timeInMillis
        val monthStart = cal.apply { set(Calendar.DAY_OF_MONTH, 1) }.timeInMillis
        // The amounts are picked so each total shows which rows it counted. Today is only the
        // approved 1 at midnight, and the month is 1 + 10 = 11. The 100 lies one millisecond
        // before the month, and the pending 1000 never counts.
        addTxn(uid, "approved", "1", todayStart)
        addTxn(uid, "approved", "10", todayStart - 1)
        addTxn(uid, "approved", "100", monthStart - 1)
        addTxn(uid, "pending", "1000", todayStart)
        val dash = openDashboard()
        assertEquals("৳1", dash.text(R.id.tvStatToday))
        // On the 1st, just before midnight is last month too.
        assertEquals(if (todayStart == monthStart) "৳1" else "৳11", dash.text(R.id.tvStatMonthly))
    }
}
