/*
 * Signs a user in with Firebase email and password authentication, then opens the dashboard and
 * forwards the showKycPrompt flag it was started with. A user who is already signed in is sent
 * straight on from onStart, and the task is cleared. The login button stays disabled and half
 * transparent until the privacy box is ticked. The box can be ticked directly or by the privacy
 * policy screen returning OK, and the click handler checks the fields and the box again before
 * calling Firebase. The password field has its own show/hide toggle, driven by taps on its end
 * drawable.
 */
package com.zendetor.app.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import com.zendetor.app.R

class LoginActivity : BaseActivity() {

    private val auth = FirebaseAuth.getInstance()

    /**
     * onStart runs after onCreate, so the screen is built and then left at once when a session
     * exists, and the clear-task flags drop this activity from the back stack.
     */
    override fun onStart() {
        super.onStart()
        // Auto-redirect if already signed in, forwarding the KYC prompt flag.
        if (auth.currentUser != null) {
            startActivity(Intent(this, DashboardActivity::class.java).apply {
                putExtra("showKycPrompt", intent.getBooleanExtra("showKycPrompt", false))
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Staggered enter animations
        val header = findViewById<View>(R.id.loginHeader)
        val card   = findViewById<View>(R.id.loginCard)
        header.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_slow))
        // Hiding the card until the delayed post keeps it from flashing before its slide-up
        // animation, which starts 200 ms after the header's.
        card.alpha = 0f
        card.postDelayed({
            card.alpha = 1f
            card.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up_fade_in))
        }, 200)

        val etEmail    = findViewById<EditText>(R.id.etEmail)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        val btnLogin   = findViewById<Button>(R.id.btnLogin)
        val pb         = findViewById<ProgressBar>(R.id.progressBar)
        val cbPrivacy  = findViewById<CheckBox>(R.id.cbPrivacyPolicy)
        val tvPrivacy  = findViewById<TextView>(R.id.tvPrivacyLink)

        // Password eye toggle
        var passwordVisible = false
        etPassword.setOnTouchListener { v, event ->
            val drawableEnd = 2
            // Index 2 of the relative drawables is the end drawable, and without one the touch
            // falls through to normal editing.
            val drawable = etPassword.compoundDrawablesRelative[drawableEnd]
            if (drawable != null && event.action == MotionEvent.ACTION_UP) {
                // Hit test for the icon: with width 600, paddingEnd 32 and a 48-wide drawable,
                // touches at x 520 or more toggle visibility.
                if (event.x >= v.width - v.paddingEnd - drawable.bounds.width()) {
                    passwordVisible = !passwordVisible
                    etPassword.transformationMethod = if (passwordVisible)
                        HideReturnsTransformationMethod.getInstance()
                    else
                        PasswordTransformationMethod.getInstance()
                    etPassword.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0, 0,
                        if (passwordVisible) R.drawable.ic_eye_off else R.drawable.ic_eye,
                        0)
                    // Changing the transformation resets the cursor, so it is moved back to the
                    // end of the text.
                    etPassword.setSelection(etPassword.text.length)
                    // Consuming the event stops the field from also treating the tap as a cursor
                    // placement.
                    return@setOnTouchListener true
                }
            }
            false
        }

        // Sets the starting state directly, because the listener reacts only to later changes.
        updatePrivacyButton(btnLogin, cbPrivacy.isChecked)
        cbPrivacy.setOnCheckedChangeListener { _, isChecked ->
            updatePrivacyButton(btnLogin, isChecked)
        }
        tvPrivacy.setOnClickListener {
            startActivityForResult(Intent(this, PrivacyPolicyActivity::class.java), PrivacyPolicyActivity.REQUEST_CODE)
        }

        btnLogin.setOnClickListener {
            val email    = etEmail.text.toString().trim()
            val password = etPassword.text.toString()

            if (email.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!cbPrivacy.isChecked) {
                Toast.makeText(this, "Please accept the Privacy Policy to continue", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Disabling the button and showing progress block repeat submissions while the request
            // is pending; only the failure path restores them, since success finishes the
            // activity.
            btnLogin.isEnabled = false
            pb.visibility = View.VISIBLE

            auth.signInWithEmailAndPassword(email, password)
                .addOnSuccessListener {
                    startActivity(Intent(this, DashboardActivity::class.java).apply {
                        putExtra("showKycPrompt", intent.getBooleanExtra("showKycPrompt", false))
                    })
                    finish()
                }
                .addOnFailureListener {
                    btnLogin.isEnabled = true
                    pb.visibility = View.GONE
                    Toast.makeText(this, "Unable to sign in. Check your credentials and try again.", Toast.LENGTH_LONG).show()
                }
        }

        findViewById<TextView>(R.id.tvRegister).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
    }

    private fun updatePrivacyButton(btn: Button, checked: Boolean) {
        btn.isEnabled = checked
        btn.alpha = if (checked) 1f else 0.5f
        btn.setBackgroundResource(R.drawable.bg_button_primary_flat)
        // Clearing the tint lets the flat drawable's own colours show unchanged.
        btn.backgroundTintList = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Checking the box fires its listener, which enables the login button.
        if (requestCode == PrivacyPolicyActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Only an OK result ticks the box, so a cancelled policy screen leaves it as it was.
            findViewById<CheckBox>(R.id.cbPrivacyPolicy).isChecked = true
        }
    }
}
