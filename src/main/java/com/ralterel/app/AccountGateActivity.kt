package com.ralterel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * The account-approval gate. Every session start funnels through here after sign-in.
 *
 * Flow:
 *   1. No session at all     -> back to SignIn.
 *   2. Session present        -> evaluate the live account state via AccountGate.
 *   3. Proceed -> device gate -> MainActivity. Blocked -> BlockedActivity. Unverified -> VerifyEmailActivity.
 *      Policy not accepted -> PolicyActivity. Registration incomplete -> RegistrationActivity.
 *
 * The decision itself is AccountGate.decide; this Activity only routes on its result.
 */
class AccountGateActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_gate)

        // Auth must be initialised before any network call.
        AuthService.ensureInit(this)

        // No session -> sign-in; the gate only runs for a signed-in user.
        if (AuthService.needsSignIn()) { routeToSignIn(); return }

        advance()
    }

    private fun advance() {
        // The pending policy is merged into the stored profile before the fetch, so the
        // policyAccepted check in the callback already sees an acceptance recorded before sign-in.
        mergePendingPolicy()
        // The callback may arrive after the Activity is finishing or destroyed; it then returns
        // without routing.
        AccountService.fetchAccountState(this) { blocked, reason, profile ->
            if (isFinishing || isDestroyed) return@fetchAccountState
            val isAdmin = AccountService.isCurrentAdmin()
            val store = App.store(this)
            // Either profile is enough: the stored one counts even when the fetch returns no
            // profile, and the fetched one counts even when the local copy is stale.
            val registrationComplete = RegistrationCheck.isComplete(store.profile) ||
                    (profile != null && RegistrationCheck.isComplete(profile))
            val policyAccepted = RegistrationCheck.policyAccepted(store.profile) ||
                    (profile != null && RegistrationCheck.policyAccepted(profile))
            when (val d = AccountGate.decide(isAdmin, blocked, reason, AccountService.currentProvider(),
                    AccountService.currentEmailVerified(),
                    registrationComplete,
                    AccountSession.adminVerifyBypass,
                    policyAccepted)) {
                is AccountGate.Decision.Proceed -> {
                    // Account is fine; continue to the device gate.
                    deviceCheck()
                }
                is AccountGate.Decision.Blocked -> routeToBlocked(d.reason)
                is AccountGate.Decision.VerifyEmail -> startActivityForResult(
                        Intent(this, VerifyEmailActivity::class.java), RC_VERIFY)
                is AccountGate.Decision.PolicyRequired -> startActivityForResult(
                        Intent(this, PolicyActivity::class.java)
                                .putExtra("policy_accept_mode", true), RC_POLICY)
                is AccountGate.Decision.CompleteRegistration -> startActivityForResult(
                        Intent(this, RegistrationActivity::class.java), RC_REGISTER)
            }
        }
    }

    /**
     * The device gate. Runs only after the account gate has decided to proceed.
     */
    private fun deviceCheck() {
        DeviceService.check(this) { verdict ->
            if (isFinishing || isDestroyed) return@check
            when (verdict) {
                DeviceGate.Verdict.Active -> pass()
                // Pending lets the blocked screen offer a request; NoSlots does not.
                DeviceGate.Verdict.Pending -> routeToDeviceBlocked(true)
                DeviceGate.Verdict.NoSlots -> routeToDeviceBlocked(false)
            }
        }
    }

    private fun routeToDeviceBlocked(canRequest: Boolean) {
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to the gate or to
        // earlier screens.
        startActivity(Intent(this, DeviceBlockedActivity::class.java)
                .putExtra("device_can_request", canRequest)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    private fun pass() {
        // Both session values are set before MainActivity starts.
        AccountSession.gatePassed = true
        AccountSession.lastBlockCheckAt = System.currentTimeMillis()
        // A successful sign-in: log the sign_in event with the provider used.
        AccountService.log(this, "sign_in", when (AccountService.currentProvider()) {
            AccountGate.Provider.GOOGLE -> "google"
            AccountGate.Provider.PHONE -> "phone"
            AccountGate.Provider.EMAIL_PASSWORD -> "email"
            // A provider outside the three known ones is logged with an empty string.
            AccountGate.Provider.OTHER -> ""
        })
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    private fun routeToBlocked(reason: String) {
        startActivity(Intent(this, BlockedActivity::class.java).putExtra("blocked_reason", reason)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    private fun routeToSignIn() {
        startActivity(Intent(this, SignInActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    /**
     * Applies a policy acceptance recorded before sign-in to the stored profile, if it is for version "1.3"
     * and the profile has not accepted yet. The pending record is cleared in every case.
     */
    private fun mergePendingPolicy() {
        val context: Context = this
        val pending = App.pendingPolicy(context) ?: return
        // A pending record for any other version is dropped without being applied.
        if (pending.first != "1.3") {
            App.clearPendingPolicy(context)
            return
        }
        val store = App.store(context)
        val profile = store.profile
        // A profile that has already accepted keeps its existing version and timestamp; only the
        // pending record is cleared.
        if (!RegistrationCheck.policyAccepted(profile)) {
            profile.policyVersion = pending.first
            profile.policyAcceptedAt = pending.second
            store.saveProfile(profile)
        }
        App.clearPendingPolicy(context)
    }

    @Deprecated("Classic result flow, consistent with the rest of the app")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            RC_VERIFY -> {
                // OK reruns the whole gate, including the policy merge and a fresh account fetch,
                // rather than jumping straight to the device gate.
                if (resultCode == Activity.RESULT_OK) advance()
                // Without a usable session go back to sign-in; otherwise stop.
                else if (AuthService.needsSignIn()) routeToSignIn() else finish()
            }
            RC_REGISTER -> {
                // Re-evaluate after registration.
                if (resultCode == Activity.RESULT_OK) advance() else finish()
            }
            RC_POLICY -> {
                // Declined or cancelled => no access, and no route forward.
                if (resultCode == Activity.RESULT_OK) advance() else finish()
            }
        }
    }

    companion object {
        /**
         * The codes must stay distinct, because onActivityResult routes on them alone; any other
         * code falls through the when and is ignored.
         */
        private const val RC_VERIFY = 1901
        private const val RC_REGISTER = 1902
        private const val RC_POLICY = 1903
    }
}
