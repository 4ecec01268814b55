package com.zendetor.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendetor.stubs.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (not part of the test run): starts the app from its launcher activity
 * under Robolectric with the stand-in servers of stubs/ running, and prints the screen it lands on.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        StubServer.start()
        val activity = AppTestSupport.launchApp()
        println("SPV Services started: ${activity.javaClass.simpleName} is showing")
        fun print(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
            if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
        }
        print(activity.window.decorView)
    }
}
