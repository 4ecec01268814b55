package com.zendetor.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Shared steps of the tests: starting screens the way the app does, and the stand-ins' state. */
object AppTestSupport {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    val auth: FirebaseAuth get() = FirebaseAuth.getInstance()

    /** Runs what is queued on the main thread (Task listeners, snapshot listeners, posts). */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main thread until [done] holds, for work that runs on other threads (network). */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            idle()
            if (done()) return
            check(System.nanoTime() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun <T : Activity> start(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get().also { idle() }
    }

    fun <T : Activity> start(cls: Class<T>): T = start(Intent(context, cls))

    /** Starts the activity [from] asked for last, as Android would. */
    fun <T : Activity> next(from: Activity): T =
        start(checkNotNull(shadowOf(from).nextStartedActivity) { "${from.javaClass.simpleName} started nothing" })

    /** Starts the app from its launcher entry and follows the app's screens that it opens on its own. */
    fun launchApp(): Activity {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val info = context.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
        var activity: Activity = start(Intent(launcher).setClassName(info.packageName, info.name))
        while (shadowOf(activity).peekNextStartedActivity()?.component?.packageName == context.packageName) activity = next(activity)
        return activity
    }

    /** Ends [activity] as Android does once it has finished or is recreated: paused, stopped, destroyed. */
    fun destroy(activity: Activity) = InstrumentationRegistry.getInstrumentation().run {
        callActivityOnPause(activity); callActivityOnStop(activity); callActivityOnDestroy(activity)
    }

    /** FileProvider keeps its roots for the life of the process, but each test has new app folders. */
    fun forgetFileProviderRoots() =
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }

    fun click(activity: Activity, id: Int) = check(activity.findViewById<View>(id).performClick())

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** A new signed-in account whose users/{uid} document holds [fields]. */
    fun signUp(vararg fields: Pair<String, Any?>): String {
        auth.signOut()
        auth.createUserWithEmailAndPassword("${UUID.randomUUID()}@shop.example", PASSWORD)
        val uid = auth.currentUser!!.uid
        db.collection("users").document(uid).set(mapOf("uid" to uid, "name" to "Test Shop") + fields, SetOptions.merge())
        idle()
        return uid
    }

    const val PASSWORD = "Secret#123"
}
