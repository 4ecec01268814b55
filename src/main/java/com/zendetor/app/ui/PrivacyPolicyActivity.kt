/*
 * Shows the privacy policy text and reports the user's choice back to the caller: RESULT_OK on
 * accept, RESULT_CANCELED on close.
 */
package com.zendetor.app.ui

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.zendetor.app.R

class PrivacyPolicyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        // The whole raw resource is read as UTF-8 in one pass, and the reader is closed by use.
        findViewById<TextView>(R.id.tvPrivacyBody).text = resources.openRawResource(R.raw.privacy_policy_body).bufferedReader(Charsets.UTF_8).use { it.readText() }
        findViewById<TextView>(R.id.btnPrivacyClose).setOnClickListener { setResult(RESULT_CANCELED); finish() }
        findViewById<Button>(R.id.btnPrivacyAccept).setOnClickListener { setResult(RESULT_OK); finish() }
    }

    /**
     * Request code callers can use when starting this screen for a result.
     */
    companion object { const val REQUEST_CODE = 4901 }
}
