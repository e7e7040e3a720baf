package com.ralterel.app

/**
 * Pure decision logic for the sign-in security flow (email verification, policy, registration, admin block).
 *
 * Kept side-effect-free so every rule is testable without Android/Firebase. The UI layer feeds it the
 * facts it gathered and acts on the returned [Decision].
 *
 * Rules:
 *  - An **admin** account is never blocked.
 *  - A **blocked** (non-admin) account is stopped at the gate with the reason shown.
 *  - An unverified **email/password** user is held at a verification screen. Other providers skip
 *    this step; an admin can optionally continue without verifying (gated by [adminVerifyBypass],
 *    default OFF).
 *  - A user who has not accepted the policy is asked to accept it.
 *  - An incomplete account goes to the Complete-registration step.
 *  - Otherwise proceed to the app.
 */
object AccountGate {

    /** Provider used for the current session. */
    enum class Provider { EMAIL_PASSWORD, GOOGLE, PHONE, OTHER }

    /**
     * The type is sealed, so a when over Decision must handle all five outcomes.
     */
    sealed class Decision {
        /** Account is blocked (non-admin). Show [reason] to the user. */
        data class Blocked(val reason: String) : Decision()
        /** Show the Verify-email screen. [canContinue] = admin may skip verification. */
        data class VerifyEmail(val canContinue: Boolean) : Decision()
        /** Present the policy before registration. */
        object PolicyRequired : Decision()
        /** Show the Complete-registration step. */
        object CompleteRegistration : Decision()
        /** Enter the app. */
        object Proceed : Decision()
    }

    /**
     * Decide the next step for a freshly-signed-in user.
     *
     * @param isAdmin        the account is an admin
     * @param blocked        the account is blocked
     * @param blockedReason  reason text to show when blocked (may be empty)
     * @param provider       how the user signed in
     * @param emailVerified  whether the email is verified (only meaningful for EMAIL_PASSWORD)
     * @param registrationComplete  the required fields are all present
     * @param adminVerifyBypass     admin may continue without verifying (false by default)
     * @param policyAccepted        the policy has been accepted (true by default)
     */
    fun decide(
        isAdmin: Boolean,
        blocked: Boolean,
        blockedReason: String,
        provider: Provider,
        emailVerified: Boolean,
        registrationComplete: Boolean,
        adminVerifyBypass: Boolean = false,
        policyAccepted: Boolean = true
    ): Decision {
        // The block check comes first, so a blocked non-admin is stopped even when unverified. An
        // admin's blocked flag is ignored.
        if (blocked && !isAdmin) return Decision.Blocked(blockedReason)

        // An admin without the bypass still gets the verify screen, with canContinue true.
        // Non-admins always get false.
        val needsEmailVerification =
            provider == Provider.EMAIL_PASSWORD && !emailVerified && !(isAdmin && adminVerifyBypass)
        if (needsEmailVerification) return Decision.VerifyEmail(canContinue = isAdmin)

        // The policy is asked for before registration, so a user missing both sees the policy
        // first.
        if (!policyAccepted) return Decision.PolicyRequired
        if (!registrationComplete) return Decision.CompleteRegistration
        return Decision.Proceed
    }

    /**
     * Extract the blocked fields from an account-record read.
     *
     * Returns (blocked = false) whenever the read FAILED ([readSucceeded] false) or the value is not
     * `true` — so a transient read error can never lock a legitimate account out of the app. An
     * explicit blocked flag only ever takes effect when the read truly succeeded.
     */
    fun blockedFromRead(
        readSucceeded: Boolean,
        blockedValue: Boolean?,
        reasonValue: String?
    ): Pair<Boolean, String> {
        // A failed read or a null or false value never blocks. The reason is trimmed, and a null
        // reason becomes empty.
        if (readSucceeded && blockedValue == true) {
            return true to (reasonValue?.trim() ?: "")
        }
        return false to ""
    }
}
