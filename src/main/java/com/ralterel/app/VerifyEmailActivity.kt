package com.ralterel.app

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

/**
 * Email verification step of the account gate, started for a result by [AccountGateActivity].
 *
 * RESULT_OK once the signed-in email reads as verified: the gate then runs again from the top.
 * Signing out (or Back) ends with RESULT_CANCELED: the gate routes to sign-in when no session is
 * left, and otherwise stops.
 */
class VerifyEmailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_email)
        ThemeManager.applyHeader(this, findViewById(R.id.verifyHeader))
        setResult(Activity.RESULT_CANCELED)

        findViewById<TextView>(R.id.tvVerifyEmail).text =
            getString(R.string.verify_sent_to, AuthService.currentEmail().orEmpty())

        findViewById<Button>(R.id.btnVerifyResend).setOnClickListener { resend() }
        findViewById<Button>(R.id.btnVerifyDone).setOnClickListener {
            // The flag is read live from the signed-in user.
            if (AccountService.currentEmailVerified()) {
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                note(getString(R.string.verify_not_yet))
            }
        }
        findViewById<Button>(R.id.btnVerifySignOut).setOnClickListener {
            AccountService.beforeSignOut(this, "verify_email")
            AccountSession.gatePassed = false
            SyncService.onSignedOut()
            AuthService.signOut()
            // RESULT_CANCELED with no session: the gate sends the user to sign-in.
            finish()
        }
    }

    private fun resend() {
        val user = AuthService.authOrNull()?.currentUser
        if (user == null) { note(getString(R.string.verify_no_session)); return }
        val btn = findViewById<Button>(R.id.btnVerifyResend)
        btn.isEnabled = false
        user.sendEmailVerification().addOnCompleteListener { t ->
            btn.isEnabled = true
            note(if (t.isSuccessful) getString(R.string.verify_resent)
                 else AuthService.messageFor(t.exception ?: Exception()))
        }
    }

    private fun note(text: String) {
        findViewById<TextView>(R.id.tvVerifyNote).text = text
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }
}
