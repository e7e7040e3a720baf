/*
 * Gives a user whose device is not cleared three ways out: request access, check approval again,
 * or sign out. Request and check both go through DeviceService with a DeviceGate.Verdict callback,
 * and only an Active verdict leads to proceed. proceed sets AccountSession.gatePassed and restarts
 * the task at MainActivity. Sign out clears that flag, ends the session and restarts the task at
 * SignInActivity.
 */
package com.ralterel.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

class DeviceBlockedActivity : BaseActivity() {

    companion object {
        const val EXTRA_CAN_REQUEST = "device_can_request"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_blocked)
        // A missing intent or extra defaults to showing the request button.
        val canRequest = intent?.getBooleanExtra(EXTRA_CAN_REQUEST, true) ?: true
        val btnRequest = findViewById<Button>(R.id.btnDeviceRequest)
        btnRequest.visibility = if (canRequest) View.VISIBLE else View.GONE
        btnRequest.setOnClickListener {
            // Disabled while the request is in flight so repeated taps cannot send duplicates, and
            // re-enabled in the callback whatever the verdict.
            btnRequest.isEnabled = false
            DeviceService.requestAccess(this) { verdict ->
                btnRequest.isEnabled = true
                if (verdict == DeviceGate.Verdict.Active) {
                    proceed()
                } else {
                    // Any verdict other than Active is reported as the request having been sent.
                    showNote(R.string.device_request_sent)
                }
            }
        }
        findViewById<Button>(R.id.btnDeviceCheck).setOnClickListener {
            DeviceService.check(this) { verdict ->
                if (verdict == DeviceGate.Verdict.Active) proceed()
                else Toast.makeText(this,
                    R.string.device_not_approved_yet, Toast.LENGTH_LONG).show()
            }
        }
        findViewById<Button>(R.id.btnDeviceSignOut).setOnClickListener {
            AccountService.beforeSignOut(this, "device")
            // Clears gatePassed so the session no longer counts as having passed the device gate.
            AccountSession.gatePassed = false
            SyncService.onSignedOut()
            AuthService.signOut()
            // CLEAR_TASK with NEW_TASK drops the existing back stack, so Back cannot return to
            // this screen.
            startActivity(Intent(this, SignInActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }
    }

    private fun showNote(resId: Int) {
        findViewById<TextView>(R.id.tvDeviceNote).apply {
            setText(resId); visibility = View.VISIBLE
        }
    }

    private fun proceed() {
        // Marks the gate as passed before launching MainActivity on a fresh task.
        AccountSession.gatePassed = true
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }
}
