/*
 * Signs a new user up with a name, email and password. The create button runs createAccount, which
 * requires the policy box, checks the input, disables the button and calls Firebase's
 * createUserWithEmailAndPassword. On failure the button is re-enabled and a mapped error is shown.
 * On success the activity records a pending policy acceptance, requests a verification email and
 * sets the display name, then goHome replaces the whole task with MainActivity.
 */
package com.ralterel.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.UserProfileChangeRequest

/**
 * Self-service account creation with name, email and password.
 */
class CreateAccountActivity : BaseActivity() {

    private lateinit var etName: EditText
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var tvStatus: TextView
    private lateinit var btnCreate: Button
    private lateinit var cbPolicy: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the AuthService.authOrNull lookup that createAccount makes later.
        AuthService.ensureInit(this)
        setContentView(R.layout.activity_create_account)

        etName = findViewById(R.id.etName)
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        tvStatus = findViewById(R.id.tvStatus)
        btnCreate = findViewById(R.id.btnCreate)
        cbPolicy = findViewById(R.id.cbCreatePolicy)

        btnCreate.setOnClickListener { createAccount() }
        findViewById<TextView>(R.id.tvCreatePolicyLink).setOnClickListener {
            startActivity(Intent(this, PolicyActivity::class.java))
        }
        findViewById<TextView>(R.id.tvBackToSignIn).setOnClickListener { finish() }
    }

    private fun showStatus(msg: String) {
        tvStatus.text = msg
        tvStatus.visibility = View.VISIBLE
    }

    private fun createAccount() {
        if (!cbPolicy.isChecked) {
            showStatus(getString(R.string.create_need_policy)); return
        }
        val name = etName.text.toString().trim()
        val email = etEmail.text.toString().trim()
        val pass = etPassword.text.toString()
        // Name and email are trimmed but the password is not, so "ab cd " counts as six characters
        // and passes.
        if (name.isEmpty() || email.isEmpty() || pass.length < 6) {
            showStatus(getString(R.string.create_need_fields)); return
        }
        // The button is not yet disabled at this point, so the user can simply tap again to retry.
        val a = AuthService.authOrNull() ?: run {
            showStatus("Something went wrong. Please try again."); return
        }

        // Only the failure branch turns this back on; on success the activity finishes, so the
        // button stays off.
        btnCreate.isEnabled = false
        showStatus(getString(R.string.signin_working))

        // The listener is bound to this activity, so it is dropped if the activity stops before
        // the task completes.
        a.createUserWithEmailAndPassword(email, pass).addOnCompleteListener(this) { task ->
            if (!task.isSuccessful) {
                btnCreate.isEnabled = true
                // A null exception is replaced, so messageFor always receives a value.
                showStatus(AuthService.messageFor(task.exception ?: Exception("create failed")))
                return@addOnCompleteListener
            }
            // A successful create leaves the new account signed in, so currentUser refers to that
            // account.
            val user = a.currentUser
            // They ticked the box to get in, so record that policy acceptance as pending.
            App.setPendingPolicy(this, "1.3", System.currentTimeMillis())

            // Best-effort: email verification. Never block entry if the email doesn't arrive.
            user?.let { try { it.sendEmailVerification() } catch (_: Exception) {} }
            // A name is nice to have rather than needed; a failure here must not strand them.
            val profile = UserProfileChangeRequest.Builder().setDisplayName(name).build()
            (user?.updateProfile(profile) ?: null)?.addOnCompleteListener { goHome() } ?: goHome()
        }
    }

    /** Go straight in, without waiting for email verification. */
    private fun goHome() {
        LockState.markUnlocked()
        // Clearing the task removes this screen and everything beneath it, so Back cannot return
        // to account creation.
        startActivity(Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
