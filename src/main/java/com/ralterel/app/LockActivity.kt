/*
 * Blocks the app until biometric unlock when the app lock applies. onCreate first asks
 * gateRequired, which combines biometric readiness, the lock setting, sign-in state, the unlocked
 * flag and time spent in the background; if no gate is needed it proceeds immediately. Otherwise
 * it shows the layout, swallows back presses and opens the system biometric prompt.
 * LockState.gateShowing is true for the activity's whole lifetime. proceed marks the app unlocked
 * and either restarts MainActivity or, in overlay mode, just closes.
 */
package com.ralterel.app

import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback

/**
 * Full-screen gate shown when the biometric app lock engages
 * ([AppLock.shouldGate]). The user unlocks with the biometric prompt from
 * [BiometricService] before [MainActivity] is shown.
 */
class LockActivity : BaseActivity() {

    private lateinit var tvStatus: TextView
    /**
     * Kept so that a new prompt or onDestroy can cancel a prompt that is still showing.
     */
    private var cancelSignal: CancellationSignal? = null
    private var overlay = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the gate out of screenshots and the recents thumbnail.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // This is set before the gate check, so it is true even when the activity finishes at
        // once; onDestroy clears it.
        LockState.gateShowing = true

        // Overlay launch: unlocking only finishes the gate, MainActivity is not started.
        overlay = intent.getBooleanExtra(EXTRA_OVERLAY, false)
        // On this path the layout is never set and tvStatus is never initialised, so nothing may
        // touch tvStatus after this return.
        if (!gateRequired()) { proceed(); return }

        setContentView(R.layout.activity_lock)
        tvStatus = findViewById(R.id.tvLockStatus)

        // Lets the user show the prompt again.
        findViewById<Button>(R.id.btnScan).setOnClickListener { showPrompt() }

        // Back is ignored: the only way out is proceed().
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { /* intentionally empty */ }
        })

        // After recreation the prompt is not reopened automatically, and the user uses btnScan
        // instead.
        if (savedInstanceState == null) showPrompt()
    }

    override fun onDestroy() {
        cancelSignal?.cancel()
        LockState.gateShowing = false
        super.onDestroy()
    }

    private fun gateRequired(): Boolean {
        val ready = BiometricService.isReady(this)
        val lockOn = App.biometricLockEffective(this, ready)
        // uid is true when the user is signed in, meaning needsSignIn returns false.
        val uid = !AuthService.needsSignIn()
        val unlocked = LockState.unlocked
        // The time spent in the background, as computed by LockState against the current clock.
        val bgMs = LockState.backgroundMs(System.currentTimeMillis())
        return AppLock.shouldGate(lockOn, uid, ready, unlocked, bgMs)
    }

    private fun showPrompt() {
        // BiometricPrompt exists only from Android P, so on older versions the gate opens without
        // authentication.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) { proceed(); return }
        cancelSignal?.cancel()
        // Any earlier prompt is cancelled first, and the new signal is stored for the next cancel.
        val cs = CancellationSignal().also { cancelSignal = it }
        tvStatus.visibility = View.GONE

        // If the prompt can't be shown at all, the gate is skipped.
        try {
            val prompt = BiometricService.buildPrompt(this)
            // Callbacks run on the main executor, so they can update tvStatus directly.
            prompt.authenticate(cs, mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                    proceed()
                }
                // Errors, including the user dismissing the prompt, keep the gate up and show the
                // system message, or lock_not_recognised when that message is null or blank.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    tvStatus.text = errString?.takeIf { it.isNotBlank() } ?: getString(R.string.lock_not_recognised)
                    tvStatus.visibility = View.VISIBLE
                }
                // A rejected attempt keeps the prompt open and only shows the status text.
                override fun onAuthenticationFailed() {
                    tvStatus.setText(R.string.lock_not_recognised)
                    tvStatus.visibility = View.VISIBLE
                }
            })
        } catch (e: Exception) {
            proceed()
        }
    }

    private fun proceed() {
        LockState.markUnlocked()
        if (!overlay) {
            // CLEAR_TASK together with NEW_TASK makes MainActivity the only activity in a fresh
            // task, so back cannot return to this gate.
            startActivity(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // Finishing runs onDestroy, which clears gateShowing and cancels any prompt still open.
        finish()
    }

    companion object {
        /** When set, unlocking only finishes the gate instead of opening [MainActivity]. */
        const val EXTRA_OVERLAY = "lock_overlay"
    }
}
