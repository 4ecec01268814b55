/*
 * Shared test helpers that write user fields and transactions the way the backend or an admin
 * would, start the app past the welcome screen, follow clicks to the next activity, and read views
 * and dialogs. Every helper that writes runs idle() afterwards, so snapshot listeners posted to
 * the main looper reach the screens before a test asserts.
 */
package com.zendetor.app

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.firestore.SetOptions
import com.zendetor.app.AppTestSupport.click
import com.zendetor.app.AppTestSupport.context
import com.zendetor.app.AppTestSupport.db
import com.zendetor.app.AppTestSupport.idle
import com.zendetor.app.AppTestSupport.next
import com.zendetor.app.ui.DashboardActivity
import org.robolectric.shadows.ShadowDialog

/** Steps shared by the tests: admin-set fields, transactions, returning starts, screens and dialogs. */
const val DAY = 86_400_000L

/** Writes fields the way an administrator would (merged into users/{uid}). */
fun adminSets(uid: String, vararg fields: Pair<String, Any?>) {
    // A merge write keeps the user's other fields and replaces only the ones given.
    db.collection("users").document(uid).set(mapOf(*fields), SetOptions.merge())
    idle()
}

/**
 * Reads .result at once, which works because the stubbed store returns an already completed Task.
 */
fun userDoc(uid: String) = db.collection("users").document(uid).get().result

/**
 * The default ID joins timestamp and status, so a timestamp of 5 with status "approved" gives
 * "TX5approved". Two calls with the same pair get the same transactionId but separate documents.
 */
fun addTxn(uid: String, status: String, amount: String, timestamp: Long, id: String = "TX$timestamp$status") {
    db.collection("transactions").add(mapOf("uid" to uid, "transactionId" to id, "provider" to "bKash",
        "amount" to amount, "status" to status, "timestamp" to timestamp))
    idle()
}

/** Starts the app once the welcome has been seen: the login screen, or the dashboard when signed in. */
fun returningStart(): Activity {
    context.getSharedPreferences("spv_prefs", Context.MODE_PRIVATE).edit().putBoolean("welcome_seen", true).commit()
    return AppTestSupport.launchApp()
}

fun openDashboard() = returningStart() as DashboardActivity

/**
 * Clicks the control on a freshly opened dashboard and returns the activity that click started,
 * cast to T.
 */
fun <T : Activity> fromDashboard(control: Int): T = openDashboard().let { click(it, control); next(it) }

/**
 * Goes to the profile through the dashboard's account tab, then clicks the given control there.
 */
fun <T : Activity> fromProfile(control: Int): T = fromDashboard<Activity>(R.id.navAccount).let { click(it, control); next(it) }

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

/**
 * Fails with a cast error if the latest dialog is not an AlertDialog.
 */
fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

/**
 * The !! fails the test when the dialog has no message view.
 */
fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

fun AlertDialog.press(which: Int) {
    getButton(which).performClick()
    idle()
}
