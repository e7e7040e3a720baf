package com.ralterel.app

import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import androidx.biometric.BiometricManager

/** The phone's biometric unlock for the app lock ([LockActivity], [LockLifecycle]). */
object BiometricService {

    /** True when a biometric is enrolled and usable on this phone. */
    fun isReady(ctx: Context): Boolean = try {
        BiometricManager.from(ctx).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS
    } catch (_: Exception) {
        false
    }

    /** The unlock prompt; Cancel only closes it, the lock screen stays. */
    fun buildPrompt(ctx: Context): BiometricPrompt =
        BiometricPrompt.Builder(ctx)
            .setTitle(ctx.getString(R.string.lock_prompt_title))
            .setSubtitle(ctx.getString(R.string.lock_prompt_sub))
            .setNegativeButton(ctx.getString(R.string.cancel), ctx.mainExecutor) { _, _ -> }
            .build()
}
