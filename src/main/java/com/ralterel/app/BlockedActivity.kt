package com.ralterel.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

/**
 * Shown when an admin has blocked the account, at the account gate or mid-session
 * ([AccountService.recheckBlocked]). Both callers clear the task, so this is the only screen left.
 *
 * The reason comes in [EXTRA_REASON]; without one the last known reason
 * ([AccountSession.knownBlockReason]) is shown. "Check again" re-runs the account gate, which
 * lets an unblocked account through; "Sign out" ends the session.
 */
class BlockedActivity : BaseActivity() {

    companion object {
        const val EXTRA_REASON = "blocked_reason"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocked)
        ThemeManager.applyHeader(this, findViewById(R.id.blockedHeader))

        val reason = intent.getStringExtra(EXTRA_REASON)?.trim().orEmpty()
            .ifEmpty { AccountSession.knownBlockReason.trim() }
        findViewById<TextView>(R.id.tvBlockedReason).text =
            if (reason.isEmpty()) getString(R.string.blocked_no_reason)
            else getString(R.string.blocked_reason, reason)

        findViewById<Button>(R.id.btnBlockedCheck).setOnClickListener {
            // The gate fetches the account state afresh and routes on it.
            startActivity(Intent(this, AccountGateActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }
        findViewById<Button>(R.id.btnBlockedSignOut).setOnClickListener {
            // Logged while the user is still signed in.
            AccountService.beforeSignOut(this, "blocked")
            AccountSession.gatePassed = false
            SyncService.onSignedOut()
            AuthService.signOut()
            startActivity(Intent(this, SignInActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }
    }
}
