/*
 * Signs a user into an account through AuthService's Firebase auth, either with a Google account
 * or with email and password, and can also send a password reset email. onCreate checks
 * needsSignIn before building any UI, so the view fields are set only on the path that calls
 * setContentView. Google sign-in runs in two steps: startGoogleSignIn opens the account chooser,
 * and onActivityResult exchanges the returned ID token for a Firebase credential. Every flow
 * reports progress and errors through setBusy, showError and the shared tvStatus view. A
 * successful sign-in ends in goHome.
 */
package com.ralterel.app

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.GoogleAuthProvider

/**
 * SignInActivity
 *
 * Signs into an existing account. Shown only when AuthService.needsSignIn()
 * is true; otherwise it goes straight to Home.
 *
 * Two methods:
 *   1. Google button.
 *   2. Email and password.
 *
 * On success this marks the app unlocked and routes straight to MainActivity.
 */
class SignInActivity : BaseActivity() {

    /**
     * These lateinit views are assigned only after the needsSignIn check passes, so any code that
     * touches them must run after setContentView in onCreate.
     */
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var tvStatus: TextView
    private lateinit var btnGoogle: Button
    private lateinit var btnEmail: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before needsSignIn and authOrNull, which are the other AuthService calls this
        // activity makes.
        AuthService.ensureInit(this)
        if (!AuthService.needsSignIn()) {
            goHome()
            return
        }
        setContentView(R.layout.activity_signin)

        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        tvStatus = findViewById(R.id.tvStatus)
        btnGoogle = findViewById(R.id.btnGoogle)
        btnEmail = findViewById(R.id.btnEmailSignIn)

        btnGoogle.setOnClickListener { startGoogleSignIn() }
        btnEmail.setOnClickListener { startEmailSignIn() }
        findViewById<TextView>(R.id.tvForgot).setOnClickListener { forgotPassword() }
        findViewById<TextView>(R.id.tvCreate).setOnClickListener {
            startActivity(Intent(this, CreateAccountActivity::class.java))
        }

        // Bottom: a demo note and a button to explore right from the login
        // screen. Switches DemoMode on, then opens the app.
        val root = findViewById<LinearLayout>(R.id.signinRoot)
        // Built in code and appended after the layout's own children, so the note and button sit
        // at the bottom of signinRoot. The padding values are raw pixels.
        val note = TextView(this).apply {
            text = getString(R.string.demo_signin_note)
            setTextColor(getColor(R.color.text_secondary))
            textSize = 13f
            gravity = Gravity.CENTER
            setPadding(0, 40, 0, 8)
        }
        val explore = Button(this).apply {
            text = getString(R.string.demo_explore)
            setOnClickListener {
                // This path opens MainActivity without calling LockState.markUnlocked, unlike
                // goHome.
                DemoMode.setOn(this@SignInActivity, true)
                startActivity(Intent(this@SignInActivity, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
        }
        root.addView(note)
        root.addView(explore)
    }

    /**
     * Used both when sign-in is skipped and after a sign-in succeeds. The clear-task flags remove
     * this screen from the back stack, so Back from MainActivity does not return here.
     */
    private fun goHome() {
        LockState.markUnlocked()
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    /**
     * Disables both sign-in buttons while a request runs so a second request cannot start. A given
     * message is shown. With busy true and no message, the status is left as it was. With busy
     * false and no message, the status is hidden.
     */
    private fun setBusy(busy: Boolean, msg: String? = null) {
        btnGoogle.isEnabled = !busy
        btnEmail.isEnabled = !busy
        if (msg != null) {
            tvStatus.text = msg
            tvStatus.visibility = View.VISIBLE
        } else if (!busy) {
            tvStatus.visibility = View.GONE
        }
    }

    /**
     * setBusy(false) hides the status and re-enables the buttons, then the error text makes the
     * status visible again.
     */
    private fun showError(e: Throwable) {
        setBusy(false)
        tvStatus.text = AuthService.messageFor(e)
        tvStatus.visibility = View.VISIBLE
    }

    // --------------------------------------------------------------------
    // Google
    // --------------------------------------------------------------------

    private fun startGoogleSignIn() {
        // An empty client id returns before any busy state is set, so the buttons stay enabled.
        val webClientId = AuthService.webClientId(this)
        if (webClientId.isEmpty()) {
            // No server client id: say something useful rather than fail
            // silently.
            setBusy(false)
            tvStatus.text = "Google sign-in didn't complete. Try again, or use email and password."
            tvStatus.visibility = View.VISIBLE
            return
        }
        setBusy(true, getString(R.string.signin_working))
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(webClientId)
            .requestEmail()
            .build()
        // The options request an ID token for the web client id, which onActivityResult needs to
        // build the Firebase credential.
        val client = GoogleSignIn.getClient(this, gso)
        // Sign out of any cached Google pick first so the account chooser
        // always appears.
        client.signOut().addOnCompleteListener {
            // The chooser is launched when signOut completes, whether or not the sign-out
            // succeeded.
            @Suppress("DEPRECATION")
            startActivityForResult(client.signInIntent, RC_GOOGLE)
        }
    }

    @Deprecated("Classic result flow, consistent with the rest of the app")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are handed to super and otherwise ignored.
        if (requestCode != RC_GOOGLE) return
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        try {
            // getResult throws ApiException when the chooser returns a failure. The catch below
            // turns that into showError, which re-enables the buttons.
            val account = task.getResult(ApiException::class.java)
            val idToken = account.idToken
            if (idToken.isNullOrEmpty()) {
                setBusy(false)
                tvStatus.text = "Google sign-in didn't complete. Try again, or use email and password."
                tvStatus.visibility = View.VISIBLE
                return
            }
            val auth = AuthService.authOrNull()
            if (auth == null) {
                setBusy(false)
                tvStatus.text = "Something went wrong. Please try again."
                tvStatus.visibility = View.VISIBLE
                return
            }
            // The access-token argument is null because only the ID token is used.
            val credential = GoogleAuthProvider.getCredential(idToken, null)
            // Because the listener is registered with the activity, it is tied to this activity's
            // lifecycle.
            auth.signInWithCredential(credential).addOnCompleteListener(this) { done ->
                if (done.isSuccessful) goHome() else showError(done.exception ?: Exception("sign-in failed"))
            }
        } catch (e: Exception) {
            showError(e)
        }
    }

    // --------------------------------------------------------------------
    // Email and password
    // --------------------------------------------------------------------

    private fun startEmailSignIn() {
        // Only the email is trimmed. The password is passed exactly as typed.
        val email = etEmail.text.toString().trim()
        val pass = etPassword.text.toString()
        if (email.isEmpty() || pass.isEmpty()) {
            tvStatus.text = getString(R.string.signin_need_fields)
            tvStatus.visibility = View.VISIBLE
            return
        }
        val auth = AuthService.authOrNull()
        if (auth == null) {
            // Busy state has not been set yet, so only the status text needs updating.
            tvStatus.text = "Something went wrong. Please try again."
            tvStatus.visibility = View.VISIBLE
            return
        }
        setBusy(true, getString(R.string.signin_working))
        auth.signInWithEmailAndPassword(email, pass).addOnCompleteListener(this) { done ->
            if (done.isSuccessful) goHome() else showError(done.exception ?: Exception("sign-in failed"))
        }
    }

    private fun forgotPassword() {
        val email = etEmail.text.toString().trim()
        if (email.isEmpty()) {
            tvStatus.text = getString(R.string.signin_reset_need_email)
            tvStatus.visibility = View.VISIBLE
            return
        }
        val auth = AuthService.authOrNull()
        if (auth == null) {
            tvStatus.text = "Something went wrong. Please try again."
            tvStatus.visibility = View.VISIBLE
            return
        }
        // This sends the reset email to the address typed in the email field. It does not sign
        // anyone in.
        setBusy(true, getString(R.string.signin_working))
        // On either outcome the buttons are re-enabled and the user stays on this screen.
        auth.sendPasswordResetEmail(email).addOnCompleteListener(this) { done ->
            setBusy(false)
            tvStatus.text = if (done.isSuccessful) {
                getString(R.string.signin_reset_sent, email)
            } else {
                AuthService.messageFor(done.exception ?: Exception("reset failed"))
            }
            tvStatus.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * This request code links the launch in startGoogleSignIn to the check in
         * onActivityResult.
         */
        private const val RC_GOOGLE = 1601
    }
}
