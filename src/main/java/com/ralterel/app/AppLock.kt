package com.ralterel.app

/**
 * Pure decision logic for the app-lock (fingerprint/face gate).
 *
 * An absent pref means "default", NOT "off": the default follows whether
 * the device can verify biometrics.
 */
object AppLock {
    /** Idle-relock window — exactly 5 minutes. */
    const val RELOCK_AFTER_MS = 300_000L

    /** The explicit pref if set, else [biometricsReady]. */
    fun effectiveEnabled(
        pref: Boolean?,
        biometricsReady: Boolean,
    ): Boolean = pref ?: biometricsReady

    /** Whether to show the lock prompt: only with the lock on, signed in and
     *  biometrics ready; always when not yet unlocked in this process, else
     *  only after [backgroundMs] reaches [RELOCK_AFTER_MS]. */
    fun shouldGate(
        toggleOn: Boolean,
        signedIn: Boolean,
        biometricsReady: Boolean,
        unlockedThisProcess: Boolean,
        backgroundMs: Long,
    ): Boolean = when {
        // With any of the three preconditions off, there is never a prompt, whatever the unlock
        // state.
        !(toggleOn && signedIn && biometricsReady) -> false
        !unlockedThisProcess -> true // first gate in this process — always a real prompt
        else -> backgroundMs >= RELOCK_AFTER_MS
    }

    /** True once the app has been in the background at least [RELOCK_AFTER_MS]. */
    fun shouldRelock(backgroundMs: Long): Boolean = backgroundMs >= RELOCK_AFTER_MS
}
