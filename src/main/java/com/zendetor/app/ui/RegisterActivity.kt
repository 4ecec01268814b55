/*
 * Runs the sign-up screen: it checks the name, email, password strength and privacy consent, then
 * either creates a new Firebase Auth account or reuses the signed-in user when the typed email
 * matches theirs, and writes a users document in Firestore before opening the dashboard in a fresh
 * task. onStart sends a user who already has that document straight to the dashboard. The
 * registrationInProgress flag is shared by onStart and the click flow so the redirect and the
 * button stay out of the way while a registration runs. Inside onCreate, local functions share
 * isPasswordStrong, and every input change recomputes whether the Register button is enabled.
 */
package com.zendetor.app.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.zendetor.app.R

class RegisterActivity : BaseActivity() {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    /**
     * Set to true once a click passes validation and set back to false only on the failure paths;
     * the success paths finish the activity instead of clearing it.
     */
    private var registrationInProgress = false

    override fun onStart() {
        super.onStart()
        val user = auth.currentUser ?: return
        // The redirect only runs for a signed-in user, and it is skipped while this screen is
        // closing or a registration is under way.
        if (isFinishing || registrationInProgress) return
        // The get completes asynchronously, so the callback checks the flags again: a Register tap
        // made while the read was pending must not be cut off by a second dashboard launch.
        db.collection("users").document(user.uid).get()
            .addOnSuccessListener { if (it.exists() && !isFinishing && !registrationInProgress) { startActivity(Intent(this, DashboardActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK }); finish() } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        val etName = findViewById<EditText>(R.id.etName)
        val etEmail = findViewById<EditText>(R.id.etEmail)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        val etWebsite = findViewById<EditText>(R.id.etWebsite)
        val btnRegister = findViewById<Button>(R.id.btnRegister)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)

        // Privacy Policy checkbox and link
        val cbPrivacyPolicy = findViewById<CheckBox>(R.id.cbPrivacyPolicy)
        val tvPrivacyLink = findViewById<TextView>(R.id.tvPrivacyLink)

        val currentUser = auth.currentUser
        // Prefilling the signed-in user's email makes the recovery case the starting state, so
        // with an empty password the button turns on as soon as privacy is ticked.
        currentUser?.email?.let { etEmail.setText(it) }

        // Password strength UI
        val layoutPasswordStrength = findViewById<LinearLayout>(R.id.layoutPasswordStrength)
        val ruleLength = findViewById<TextView>(R.id.tvPasswordRuleLength)
        val ruleNumber = findViewById<TextView>(R.id.tvPasswordRuleNumber)
        val ruleUppercase = findViewById<TextView>(R.id.tvPasswordRuleUppercase)
        val ruleLowercase = findViewById<TextView>(R.id.tvPasswordRuleLowercase)
        val ruleSpecial = findViewById<TextView>(R.id.tvPasswordRuleSpecial)

        // The signed-in user's own email with an empty password needs no new password
        fun isRecoveryWithoutPassword(): Boolean {
            val currentEmail = auth.currentUser?.email
            val typedEmail = etEmail.text.toString().trim()
            val password = etPassword.text?.toString()
            // If nobody is signed in, currentEmail is null and never equals the trimmed typed
            // text, so this returns false.
            return currentEmail.equals(typedEmail, ignoreCase = true) && password.isNullOrEmpty()
        }

        // Helper function to update Register button state
        fun updateRegisterButtonState(isPasswordStrong: Boolean) {
            val isPrivacyChecked = cbPrivacyPolicy.isChecked
            val isRecoveryWithoutPassword = isRecoveryWithoutPassword()
            // The privacy checkbox is always required. A strong password can be replaced only by
            // the recovery case. The button stays off while a registration is in progress.
            val enabled = !registrationInProgress && isPrivacyChecked && (isPasswordStrong || isRecoveryWithoutPassword)
            btnRegister.isEnabled = enabled
            btnRegister.alpha = if (enabled) 1f else 0.5f

            // Flat background without tint
            btnRegister.setBackgroundResource(R.drawable.bg_button_primary_flat)
            btnRegister.backgroundTintList = null
        }

        // Track password strength for button state
        var isPasswordStrong = false
        fun updateRule(tv: TextView, ok: Boolean, label: String) {
            // The mark and the colour are both taken from ok, so each rule line shows either
            // success or error.
            tv.text = (if (ok) "✓  " else "✕  ") + label
            tv.setTextColor(getColor(if (ok) R.color.success else R.color.error))
        }

        fun updatePasswordStrength(pass: String) {
            when {
                pass.isNotEmpty() -> {
                    layoutPasswordStrength.visibility = android.view.View.VISIBLE
                    // The length range includes both ends, and any character that is neither a
                    // letter nor a digit counts as special, spaces included. For example,
                    // "Abcdef1!" has length 8 and passes all five rules, while "abcdefg1" fails
                    // the capital and special rules.
                    val lengthOk = pass.length in 8..16
                    val numberOk = pass.any { it.isDigit() }
                    val upperOk = pass.any { it.isUpperCase() }
                    val lowerOk = pass.any { it.isLowerCase() }
                    val specialOk = pass.any { !it.isLetterOrDigit() }

                    updateRule(ruleLength, lengthOk, "8–16 characters")
                    updateRule(ruleNumber, numberOk, "At least one number")
                    updateRule(ruleUppercase, upperOk, "At least one capital letter")
                    updateRule(ruleLowercase, lowerOk, "At least one lowercase letter")
                    updateRule(ruleSpecial, specialOk, "At least one special character")

                    isPasswordStrong = lengthOk && numberOk && upperOk && lowerOk && specialOk
                }
                else -> {
                    // An empty field hides the rule list and resets strength, which leaves only
                    // the recovery case able to enable the button.
                    layoutPasswordStrength.visibility = android.view.View.GONE
                    isPasswordStrong = false
                }
            }
            // Every password edit refreshes the button, so strength and button state can't get out
            // of step.
            updateRegisterButtonState(isPasswordStrong)
        }
        etPassword.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updatePasswordStrength(s?.toString() ?: "")
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })

        // The recovery case depends on the typed email, so email edits must refresh the button
        // even when the password is unchanged.
        etEmail.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateRegisterButtonState(isPasswordStrong)
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })

        // Sets the rule list and the button to match whatever text the field holds before the user
        // types anything.
        updatePasswordStrength(etPassword.text.toString())

        // Checkbox listener
        cbPrivacyPolicy.setOnCheckedChangeListener { _, _ ->
            updateRegisterButtonState(isPasswordStrong)
        }

        // Link click listener
        tvPrivacyLink.setOnClickListener {
            val intent = Intent(this, PrivacyPolicyActivity::class.java)
            // PrivacyPolicyActivity reports acceptance through onActivityResult below, which ticks
            // the checkbox.
            startActivityForResult(intent, PrivacyPolicyActivity.REQUEST_CODE)
        }

        fun finishRegistration(
            uid: String,
            name: String,
            email: String,
            website: String
        ) {
            // set replaces the whole document at this uid. The two timestamps come from separate
            // clock reads, so they can differ by a few milliseconds.
            db.collection("users").document(uid)
                .set(
                    hashMapOf(
                        "uid" to uid,
                        "name" to name,
                        "email" to email,
                        "website" to website,
                        "apiStatus" to "none",
                        "apiKey" to null,
                        "createdAt" to System.currentTimeMillis(),
                        "kycPromptShown" to false,
                        "privacyPolicyAccepted" to true,
                        "privacyPolicyAcceptedAt" to System.currentTimeMillis()
                    )
                )
                .addOnSuccessListener {
                    startActivity(Intent(this, DashboardActivity::class.java).apply {
                        putExtra("showKycPrompt", true)
                        // Clearing the task means the back button can't lead from the dashboard
                        // back to this screen.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    })
                    finish()
                }
                .addOnFailureListener {
                    // The Auth account already exists and is signed in by now, so a retry with the
                    // same email takes the recovery path and only repeats this write.
                    registrationInProgress = false
                    progressBar.visibility = ProgressBar.GONE
                    updateRegisterButtonState(isPasswordStrong)
                    val message = "Couldn't finish account setup. Please tap Create Account to retry."
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
        }

        btnRegister.setOnClickListener {
            val name = etName.text.toString().trim()
            val email = etEmail.text.toString().trim()
            // The password is not trimmed, unlike the other fields, so leading and trailing spaces
            // count toward its rules.
            val password = etPassword.text.toString()
            val website = etWebsite.text.toString().trim()

            // If the currently signed-in user uses the same email, this is the
            // recovery-specific account setup flow: no password is needed.
            val isRecoverySetupForCurrentUser = auth.currentUser
                ?.email
                ?.equals(email, ignoreCase = true) == true

            // The checks run in order and stop at the first failure. For example, a recovery user
            // with a name and an empty password passes this check and the next, and is stopped
            // only if privacy is unticked.
            if (name.isEmpty() || email.isEmpty() || (!isRecoverySetupForCurrentUser && password.isEmpty())) {
                Toast.makeText(this, "Please fill all required fields", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The click handler repeats the checks the button state already reflects, so a tap is
            // validated on its own terms.
            if (!isRecoverySetupForCurrentUser && !isPasswordStrong) {
                Toast.makeText(this, "Use a strong password that meets all requirements.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (!cbPrivacyPolicy.isChecked) {
                Toast.makeText(this, "Please accept the Privacy Policy to continue", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Set before any async call, so onStart's redirect is suppressed and later button
            // refreshes keep it disabled.
            registrationInProgress = true
            btnRegister.isEnabled = false
            progressBar.visibility = ProgressBar.VISIBLE

            val currentFirebaseUser = auth.currentUser
            // This is the same email match as the recovery check, read again from the current user
            // just before branching.
            if (currentFirebaseUser != null && currentFirebaseUser.email.equals(email, ignoreCase = true)) {
                finishRegistration(currentFirebaseUser.uid, name, email, website)
            } else {
                // A user signed in under a different email is signed out; a successful create then
                // signs in the new account.
                if (currentFirebaseUser != null) auth.signOut()
                auth.createUserWithEmailAndPassword(email, password)
                    .addOnSuccessListener { result ->
                        finishRegistration(result.user!!.uid, name, email, website)
                    }
                    .addOnFailureListener {
                        // Restores the form so the user can edit and tap again.
                        registrationInProgress = false
                        progressBar.visibility = ProgressBar.GONE
                        updateRegisterButtonState(isPasswordStrong)
                        Toast.makeText(this, "Unable to create the account. Please try again.", Toast.LENGTH_LONG).show()
                    }
            }
        }
        // Closing this screen returns to whichever activity opened it.
        findViewById<TextView>(R.id.tvLogin).setOnClickListener { finish() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PrivacyPolicyActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            // Changing isChecked fires the checkbox listener, which refreshes the Register button.
            findViewById<CheckBox>(R.id.cbPrivacyPolicy).isChecked = true
        }
    }
}
