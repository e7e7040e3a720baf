/*
 * Runs the screen where a signed-in parent re-confirms their phone number with an SMS code.
 * onCreate works out the target number and whether re-verification can start. Sending goes through
 * a confirm dialog, then through verifyPhoneNumber, whose callbacks store the verification id and
 * reveal the code box. A typed code, or an auto-read credential, is handed to runLinkPhase.
 * runLinkPhase drives a PhoneReverify.Runner over FirebaseOps on a background thread and posts the
 * outcome back to the UI. The shared state is verificationId, number and the store's profile,
 * which FirebaseOps writes on success.
 */
package com.ralterel.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Lets the parent re-confirm possession of their phone number via an SMS
 * code. See [PhoneReverify] for the unlink→link→flip-timestamp sequence
 * and its failure contract.
 */
class ReverifyPhoneActivity : BaseActivity() {

    /**
     * Because of the custom getter, App.store(this) is called again on every access rather than
     * cached.
     */
    private val store get() = App.store(this)
    /**
     * A single worker runs link phases one at a time, in the order they are submitted, off the
     * main thread.
     */
    private val exec = Executors.newSingleThreadExecutor()

    private lateinit var tvState: TextView
    private lateinit var btnSend: Button
    private lateinit var codeBox: View
    private lateinit var etCode: EditText
    private lateinit var btnConfirm: Button

    /**
     * Stays null until onCodeSent, and confirmCode refuses to proceed while it is null. A later
     * onCodeSent overwrites an earlier id.
     */
    private var verificationId: String? = null
    /**
     * Empty until onCreate sets it. It is reused by the dialog text, sendCode and every status
     * message that formats the number.
     */
    private var number: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reverify_phone)

        tvState = findViewById(R.id.tvReverifyState)
        btnSend = findViewById(R.id.btnReverifySend)
        codeBox = findViewById(R.id.reverifyCodeBox)
        etCode = findViewById(R.id.etReverifyCode)
        btnConfirm = findViewById(R.id.btnReverifyConfirm)

        val profile = store.profile
        // The helper picks the number from the stored profile phone and the account's currently
        // linked phone.
        number = PhoneReverify.targetNumber(
            profile.phone,
            AccountService.linkedPhone(),
        )

        val signedIn = !AuthService.needsSignIn()
        val tvNumber = findViewById<TextView>(R.id.tvReverifyNumber)
        // On this early return no click listeners are attached, so neither button can start a
        // flow.
        if (!PhoneReverify.canReverify(signedIn, number)) {
            // Never leaves the button visible for something that can't work.
            tvNumber.text = getString(R.string.profile_phone_none)
            btnSend.visibility = View.GONE
            state(getString(R.string.profile_phone_none), toast = false)
            return
        }

        tvNumber.text = number
        showVerifiedState()
        btnSend.setOnClickListener { confirmBeforeSend() }
        btnConfirm.setOnClickListener { confirmCode() }
    }

    private fun showVerifiedState() {
        val verifiedAt = store.profile.phoneVerifiedAt
        // Any value of zero or below counts as never verified. For example, a fresh profile with 0
        // shows the not-verified label instead of a 1970 date.
        val label = if (verifiedAt > 0) {
            getString(
                R.string.profile_phone_verified_on,
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(Date(verifiedAt)),
            )
        } else {
            getString(R.string.profile_phone_not_verified)
        }
        state(label, toast = false)
    }

    /**
     * Every status message passes through here. The label is always updated, and a toast appears
     * unless the caller passes false.
     */
    private fun state(text: String, toast: Boolean = true) {
        tvState.text = text
        if (toast) Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /**
     * Asks the parent to confirm before the current number is unlinked and
     * an SMS code is sent, with an explicit cancel.
     */
    private fun confirmBeforeSend() {
        AlertDialog.Builder(this)
            .setTitle(R.string.reverify_confirm_title)
            .setMessage(getString(R.string.reverify_confirm_body, number))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.reverify_send_code) { _, _ -> sendCode() }
            .show()
    }

    private fun sendCode() {
        // The format check runs before any Firebase call. A rejected number only shows a message
        // and leaves the send button enabled.
        if (!PhoneVerifyRules.canSendCode(number)) {
            state(getString(R.string.reg_phone_bad_number))
            return
        }
        val auth = AuthService.authOrNull() ?: run {
            state("Something went wrong. Please try again.")
            return
        }
        state(getString(R.string.reg_phone_sending, number), toast = false)
        // Disabled until onCodeSent or phoneError re-enables it, so repeated taps can't start
        // parallel verifications.
        btnSend.isEnabled = false

        // The normalised form of the number is what Firebase receives, while the raw number is
        // still what the UI displays.
        val options = PhoneAuthOptions.newBuilder(auth)
            .setPhoneNumber(PhoneVerifyRules.normalise(number))
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(this)
            .setCallbacks(callbacks)
            .build()
        // An exception thrown synchronously by verifyPhoneNumber takes the same path as
        // onVerificationFailed, so the send button comes back.
        try {
            PhoneAuthProvider.verifyPhoneNumber(options)
        } catch (e: Exception) {
            phoneError(e)
        }
    }

    private val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) {
            verificationId = id
            btnSend.isEnabled = true
            codeBox.visibility = View.VISIBLE
            state(getString(R.string.reg_phone_code_sent, number))
        }

        // Some devices auto-read the SMS and finish without a typed code.
        override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            // This path skips verificationId and confirmCode entirely. The timestamp is read when
            // the executor runs the block, not when the callback fires.
            runLinkPhase { runner -> runner.completeWithCredential(credential, System.currentTimeMillis()) }
        }

        override fun onVerificationFailed(e: FirebaseException) = phoneError(e)
    }

    private fun confirmCode() {
        // Whitespace-only input trims to empty and is rejected below.
        val code = etCode.text.toString().trim()
        val id = verificationId
        // Both a typed code and an id from onCodeSent are required. Pressing confirm before any
        // code was sent shows the bad-code message.
        if (code.isEmpty() || id == null) {
            state(getString(R.string.reg_phone_bad_code))
            return
        }
        // runLinkPhase re-enables this button once the outcome is posted back, whatever that
        // outcome is.
        btnConfirm.isEnabled = false
        runLinkPhase { runner -> runner.completeWithCode(id, code, System.currentTimeMillis()) }
    }

    /**
     * Runs the runner off the main thread, since the Firebase calls in
     * [FirebaseOps] block, and skips the UI update if the Activity is
     * finishing or destroyed by the time it completes.
     */
    private fun runLinkPhase(block: (PhoneReverify.Runner<PhoneAuthCredential>) -> PhoneReverify.Outcome) {
        exec.execute {
            // Any exception escaping the runner is turned into a Failed outcome with afterUnlink
            // false, so the UI thread always receives an outcome.
            val outcome = try {
                block(PhoneReverify.Runner(FirebaseOps()))
            } catch (e: Exception) {
                val d = AuthService.phoneDiag(e)
                PhoneReverify.Outcome.Failed(d.key, afterUnlink = false, diag = d.bracket, diagShort = d.short)
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                btnConfirm.isEnabled = true
                when (outcome) {
                    is PhoneReverify.Outcome.Success -> {
                        codeBox.visibility = View.GONE
                        // After success, the send button is relabelled.
                        btnSend.text = getString(R.string.reverify_button)
                        // The timestamp shown is read back from the store rather than carried in
                        // the outcome.
                        val verifiedAt = store.profile.phoneVerifiedAt
                        state(
                            getString(
                                R.string.reverify_success,
                                DateFormat.getDateTimeInstance(
                                    DateFormat.MEDIUM,
                                    DateFormat.SHORT,
                                ).format(Date(verifiedAt)),
                            ),
                        )
                    }
                    is PhoneReverify.Outcome.Failed -> outcomeError(outcome)
                }
            }
        }
    }

    /**
     * Logs a failed [PhoneReverify.Outcome] and shows it to the parent.
     */
    private fun outcomeError(outcome: PhoneReverify.Outcome.Failed) {
        // The log entry prefers the short diagnostic and falls back to the error key when it is
        // blank.
        if (outcome.diagShort.isNotBlank()) {
            AccountService.log(this, "phone_error", outcome.diagShort)
        } else {
            AccountService.log(this, "phone_error", outcome.key)
        }
        // The suffix appears only when a diagnostic exists. A diag of "x" gives " [x]", and a
        // blank one gives nothing.
        val bracket = if (outcome.diag.isNotBlank()) " [${outcome.diag}]" else ""
        // This check comes before the key switch, so after an unlink every key gets the same retry
        // message.
        if (outcome.afterUnlink) {
            // The previous phone is already removed and the new one isn't
            // linked, so let the parent try again with a fresh code.
            btnSend.text = getString(R.string.reverify_send_new_code)
            btnSend.isEnabled = true
            state(getString(R.string.reverify_link_failed_after_unlink) + bracket)
            return
        }
        // "recent_login" opens a dialog instead of setting a status. Keys not listed here fall
        // back to the generic text.
        when (outcome.key) {
            "bad_number" -> state(getString(R.string.reg_phone_bad_number) + bracket)
            "expired" -> state(getString(R.string.reg_phone_expired) + bracket)
            "in_use" -> state(getString(R.string.reg_phone_in_use) + bracket)
            "quota" -> state(getString(R.string.reg_phone_quota) + bracket)
            "recent_login" -> recentLoginDialog()
            "not_allowed" -> state(getString(R.string.reg_phone_not_allowed) + bracket)
            "app_check" -> state(getString(R.string.reg_phone_app_check) + bracket)
            "network" -> state(getString(R.string.reg_phone_network) + bracket)
            "bad_code" -> state(getString(R.string.reg_phone_bad_code) + bracket)
            else -> state("Something went wrong. Please try again." + bracket)
        }
    }

    private fun phoneError(e: Throwable) {
        btnSend.isEnabled = true
        val d = AuthService.phoneDiag(e)
        // An already-linked number is treated as informational and is not logged. Its message
        // below also omits the bracket.
        if (d.key != "already_linked") AccountService.log(this, "phone_error", d.short)
        // Unlike outcomeError, the bracket is appended here even when d.bracket is blank.
        val bracket = " [${d.bracket}]"
        when (d.key) {
            "bad_number" -> state(getString(R.string.reg_phone_bad_number) + bracket)
            "expired" -> state(getString(R.string.reg_phone_expired) + bracket)
            "in_use" -> state(getString(R.string.reg_phone_in_use) + bracket)
            "quota" -> state(getString(R.string.reg_phone_quota) + bracket)
            "already_linked" -> state(getString(R.string.reg_phone_already_linked))
            "recent_login" -> recentLoginDialog()
            "not_allowed" -> state(getString(R.string.reg_phone_not_allowed) + bracket)
            "app_check" -> state(getString(R.string.reg_phone_app_check) + bracket)
            "network" -> state(getString(R.string.reg_phone_network) + bracket)
            "bad_code" -> state(getString(R.string.reg_phone_bad_code) + bracket)
            else -> {
                // Exceptions get AuthService.messageFor. Other throwables, or a null message, fall
                // back to the generic text.
                val msg = (e as? Exception)?.let { AuthService.messageFor(it) }
                    ?: "Something went wrong. Please try again."
                state(msg + bracket)
            }
        }
    }

    /**
     * When Firebase requires a recent login, offers to sign the session out
     * so the parent can sign back in and retry.
     */
    private fun recentLoginDialog() {
        AlertDialog.Builder(this)
            .setMessage(R.string.reg_phone_recent_login)
            .setPositiveButton(R.string.reg_phone_sign_out) { _, _ ->
                AccountService.beforeSignOut(this)
                AuthService.signOut()
                // NEW_TASK with CLEAR_TASK drops the existing back stack, so sign-in becomes the
                // only screen, and this Activity finishes.
                startActivity(
                    Intent(this, SignInActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
                )
                finish()
            }
            .setNegativeButton(R.string.policy_gate_later, null)
            .show()
    }

    /**
     * The [PhoneReverify.Ops] implementation backed by Firebase Auth. Unlink
     * failures use [PhoneReverify.unlinkErrorKey]; link failures use the
     * [AuthService.phoneDiag] key as-is.
     */
    private inner class FirebaseOps : PhoneReverify.Ops<PhoneAuthCredential> {
        /**
         * This method always throws, so a runner that asked for a code through it would fail with
         * "phase1_callback".
         */
        override fun requestCode(number: String): String {
            // Codes are requested through verifyPhoneNumber's callbacks,
            // not through this Ops.
            throw PhoneReverify.Fail("phase1_callback")
        }

        override fun buildCredential(verificationId: String, code: String): PhoneAuthCredential =
            PhoneAuthProvider.getCredential(verificationId, code)

        override fun hasLinkedProvider(): Boolean {
            // With no auth instance or no signed-in user, the check fails as "generic" instead of
            // returning false.
            val user = AuthService.authOrNull()?.currentUser ?: throw PhoneReverify.Fail("generic")
            // Returns true as soon as any provider entry carries the id "phone".
            return user.providerData.any { it.providerId == "phone" }
        }

        override fun unlink() {
            val user = AuthService.authOrNull()?.currentUser ?: throw PhoneReverify.Fail("generic")
            try {
                // Tasks.await blocks until the unlink task settles and rethrows its failure, which
                // the catch below reclassifies.
                Tasks.await(
                    user.unlink(PhoneAuthProvider.PROVIDER_ID),
                )
            } catch (e: Exception) {
                val d = AuthService.phoneDiag(e)
                // The raw diagnostic code, not the phoneDiag key, is what unlinkErrorKey maps. The
                // bracket and short forms pass through unchanged.
                throw PhoneReverify.Fail(PhoneReverify.unlinkErrorKey(d.code), d.bracket, d.short)
            }
        }

        override fun link(credential: PhoneAuthCredential) {
            val user = AuthService.authOrNull()?.currentUser ?: throw PhoneReverify.Fail("generic")
            try {
                // Link failures keep phoneDiag's key, such as "in_use" or "expired", which
                // outcomeError then maps to a message.
                Tasks.await(user.linkWithCredential(credential))
            } catch (e: Exception) {
                val d = AuthService.phoneDiag(e)
                throw PhoneReverify.Fail(d.key, d.bracket, d.short)
            }
        }

        override fun writeVerifiedAt(atMs: Long) {
            // This is a read-modify-write of the whole profile, run on the executor thread. The
            // save happens before SyncService.kick, so a sync started there can see the new
            // timestamp.
            val p = store.profile
            p.phoneVerifiedAt = atMs
            store.saveProfile(p)
            SyncService.kick(this@ReverifyPhoneActivity)
            AccountService.log(this@ReverifyPhoneActivity, "phone_reverified")
        }
    }
}
