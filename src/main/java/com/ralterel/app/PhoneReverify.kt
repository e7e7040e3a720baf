package com.ralterel.app

/**
 * Re-verifies a user's phone number while keeping the account's phone
 * provider link consistent.
 *
 * ## The pattern (this helper guards it)
 * 1. Pick the number with [targetNumber]: the profile number first,
 *    the linked credential's number as a fallback.
 * 2. [canReverify] rejects empty / not-signed-in up front.
 * 3. Send the OTP to the number. On any failure, return
 *    [Outcome.Failed]; the linked credential is untouched.
 * 4. Complete the credential (auto or SMS). On failure, same — the
 *    linked credential is untouched.
 * 5. Depending on whether the user is already phone-linked:
 *    - **Initial link** (user has no phone provider): just
 *      [Ops.link] + [Ops.writeVerifiedAt].
 *    - **Re-link** (user has a phone provider): unlink the old
 *      provider, then link the new credential, then
 *      [Ops.writeVerifiedAt].
 *
 * `verifiedAt` is only written when every step succeeded.
 *
 * ## Testability
 * The OTP flow itself lives behind the [Ops] interface; [Runner] owns
 * the sequencing, so tests can stub [Ops] and drive [Runner] directly.
 * [targetNumber] + [canReverify] + [plan] are pure.
 */
object PhoneReverify {

    /**
     * Error key for "account has no phone provider to unlink".
     * A stable key the UI can LABEL specially.
     */
    const val NOT_LINKED_KEY = "not_linked"

    /** A step in the re-verify flow. */
    enum class Step { SEND_CODE, BUILD_CREDENTIAL, UNLINK_OLD, LINK_NEW, WRITE_PROFILE }

    /**
     * The re-verify step ordering. Re-link (the user already has a
     * phone provider) vs INITIAL link (no prior provider):
     *
     *  - Re-link: `SEND_CODE → BUILD_CREDENTIAL → UNLINK_OLD →
     *    LINK_NEW → WRITE_PROFILE`. Unlink only happens AFTER the new
     *    credential has been built.
     *  - Initial link: just `SEND_CODE → BUILD_CREDENTIAL →
     *    LINK_NEW → WRITE_PROFILE`, no unlink at all.
     *
     * [hasLinkedProvider] is answered by the caller. The plan itself is
     * pure + unit-testable.
     */
    fun plan(hasLinkedProvider: Boolean): List<Step> {
        // UNLINK_OLD comes after BUILD_CREDENTIAL, so a wrong or expired SMS code fails before the
        // old phone provider is removed. Runner.linkPhase follows this same order on its own; it
        // does not read this list.
        return if (hasLinkedProvider) {
            listOf(
                Step.SEND_CODE,
                Step.BUILD_CREDENTIAL,
                Step.UNLINK_OLD,
                Step.LINK_NEW,
                Step.WRITE_PROFILE
            )
        } else {
            // With no prior provider there is nothing to remove, so a failure at any step leaves
            // the account as it was.
            listOf(
                Step.SEND_CODE,
                Step.BUILD_CREDENTIAL,
                Step.LINK_NEW,
                Step.WRITE_PROFILE
            )
        }
    }

    /**
     * The number to re-verify against. Prefer the profile number;
     * fall back to the linked credential's number. Empty if neither
     * can be sent a code.
     */
    fun targetNumber(profilePhone: String, linkedPhone: String?): String {
        // The profile number wins whenever it is sendable. For example, "+1 (555) 010-2030"
        // normalises to "+15550102030", which is 12 characters and passes.
        val fromProfile = PhoneVerifyRules.normalise(profilePhone)
        if (PhoneVerifyRules.canSendCode(fromProfile)) return fromProfile
        // A null linked number becomes "", which canSendCode rejects, so the result is "".
        val fromCredential = PhoneVerifyRules.normalise(linkedPhone.orEmpty())
        if (PhoneVerifyRules.canSendCode(fromCredential)) return fromCredential
        // An empty result makes canReverify return false, so the flow never starts without a
        // sendable number.
        return ""
    }

    /** Gate: signed in + a non-blank number. */
    fun canReverify(signedIn: Boolean, number: String): Boolean {
        return signedIn && number.isNotBlank()
    }

    /**
     * Classify a Firebase error code for the unlink phase.
     * [NOT_LINKED_KEY] if the account had no phone provider to
     * unlink (`ERROR_NO_SUCH_PROVIDER`). Otherwise fall through to
     * [PhoneVerifyRules.errorKeyForCode].
     */
    fun unlinkErrorKey(firebaseCode: String?): String {
        // ERROR_NO_SUCH_PROVIDER is not in errorKeyForCode, so without this branch it would come
        // back as "generic". Runner relies on NOT_LINKED_KEY to carry on to link.
        return if (firebaseCode == "ERROR_NO_SUCH_PROVIDER") NOT_LINKED_KEY
        else PhoneVerifyRules.errorKeyForCode(firebaseCode)
    }

    /** A Firebase-phone-auth failure. [key] = a [PhoneVerifyRules]
     *  error key for the red error line; [diag] / [diagShort] carry
     *  optional diagnostic text. */
    class Fail(val key: String, val diag: String = "", val diagShort: String = "") : Exception(key)

    /** The outcome of a [Runner.completeWithCredential] or
     *  [Runner.completeWithCode]. [afterUnlink] = whether the old
     *  phone provider had already been unlinked when the failure
     *  happened. */
    sealed class Outcome {
        object Success : Outcome()
        data class Failed(
            val key: String,
            val afterUnlink: Boolean,
            val diag: String = "",
            val diagShort: String = ""
        ) : Outcome()
    }

    /**
     * Side-effect surface of the re-verify flow. Tests stub [Ops] and
     * drive [Runner] directly. Every op is synchronous.
     */
    interface Ops<T> {
        /** Send the SMS code; returns a verificationId on success.
         *  Throws [Fail] with a [PhoneVerifyRules] error key on failure. */
        @Throws(Fail::class)
        fun requestCode(number: String): String
        /** Build the credential from a verificationId and SMS code.
         *  Throws [Fail] on a wrong code. */
        fun buildCredential(verificationId: String, code: String): T
        /** `true` if the current account has a phone-auth provider
         *  linked. */
        fun hasLinkedProvider(): Boolean
        /** Unlink the current phone provider. Throws [Fail] carrying
         *  [NOT_LINKED_KEY] iff there was no phone provider (caller
         *  treats that as "fine, continue to LINK"); otherwise a
         *  classified [Fail]. */
        @Throws(Fail::class)
        fun unlink()
        /** Link the new credential. No rollback happens here. */
        @Throws(Fail::class)
        fun link(credential: T)
        /** Record the verification time [atMs]. */
        fun writeVerifiedAt(atMs: Long)
    }

    /**
     * Drives the re-verify flow over an [Ops] surface.
     *
     * Call [completeWithCredential] or [completeWithCode] AFTER
     * [Ops.requestCode] succeeded and the verificationId is in hand.
     * It handles:
     *
     *  - Build the credential ([Ops.buildCredential]) for
     *    [completeWithCode].
     *  - If the account has a phone provider: unlink → link →
     *    [Ops.writeVerifiedAt].
     *  - If the account has NO phone provider: just link →
     *    [Ops.writeVerifiedAt].
     *
     * Any [Fail] ends the flow with [Outcome.Failed]; nothing is
     * rolled back.
     */
    class Runner<T>(private val ops: Ops<T>) {

        /**
         * This path takes a credential that was already built, such as one from auto-verification,
         * so it skips buildCredential and the wrong-code failure.
         */
        fun completeWithCredential(credential: T, atMs: Long): Outcome =
            linkPhase(credential, atMs)

        fun completeWithCode(
            verificationId: String,
            code: String,
            atMs: Long
        ): Outcome {
            val credential = try {
                ops.buildCredential(verificationId, code)
            } catch (f: Fail) {
                // Nothing has been unlinked yet, so afterUnlink is always false here.
                return Outcome.Failed(f.key, false, f.diag, f.diagShort)
            }
            return linkPhase(credential, atMs)
        }

        private fun linkPhase(credential: T, atMs: Long): Outcome {
            // The provider state is read now, after the credential exists, not when the code was
            // sent.
            val hadProvider = ops.hasLinkedProvider()
            var unlinked = false
            if (hadProvider) {
                try {
                    ops.unlink()
                    // This is set only when unlink returned normally. The NOT_LINKED_KEY path
                    // leaves it false, because nothing was removed.
                    unlinked = true
                } catch (f: Fail) {
                    // If the failing error is "there was NO phone
                    // provider", that is fine — continue to LINK.
                    if (f.key == NOT_LINKED_KEY) {
                        // Nothing to unlink. Fall through to LINK.
                    } else {
                        // Any other unlink failure stops before link, so the old provider is still
                        // attached.
                        return Outcome.Failed(f.key, afterUnlink = false, diag = f.diag, diagShort = f.diagShort)
                    }
                }
            }
            try {
                // If link fails after a successful unlink, the account is left with no phone
                // provider. Nothing restores it; afterUnlink = true reports this.
                ops.link(credential)
            } catch (f: Fail) {
                // Report whether the old provider was already unlinked
                // so the caller knows the account's current state.
                return Outcome.Failed(f.key, afterUnlink = unlinked, diag = f.diag, diagShort = f.diagShort)
            }
            // This is reached only after link succeeded. It sits outside any try, so anything it
            // throws escapes instead of becoming Outcome.Failed.
            ops.writeVerifiedAt(atMs)
            return Outcome.Success
        }
    }
}
