package com.ralterel.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle

/**
 * App-wide re-lock detection through a started-activity count: 1→0 is the app going to
 * background; 0→1 is coming to foreground, where [LockState.onForeground] is applied
 * once and the [LockActivity] overlay is raised over the current activity if the lock
 * just fired.
 */
internal object LockLifecycle : Application.ActivityLifecycleCallbacks {

    private var startedCount = 0

    override fun onActivityStarted(activity: Activity) {
        // Only the 0→1 transition counts as coming to foreground. Moving between activities inside
        // the app keeps the count above zero.
        if (startedCount == 0) {
            val wasHidden = LockState.onForeground(System.currentTimeMillis())
            // The overlay must not be raised over LockActivity itself, or when one is already up.
            if (wasHidden && activity !is LockActivity && !LockState.gateShowing) {
                maybeRaiseGate(activity)
            }
        }
        // Incremented after the check so that the first start still sees zero.
        startedCount++
    }

    override fun onActivityStopped(activity: Activity) {
        // The last stopped activity marks background. LockState keeps the earliest timestamp if
        // this fires twice.
        startedCount--
        if (startedCount == 0) LockState.onBackground(System.currentTimeMillis())
    }

    /**
     * Raises the lock overlay over [activity] when the [AppLock.shouldGate] policy asks
     * for it; [LockState.gateShowing] prevents stacking two overlays on repeated
     * foregrounds.
     */
    private fun maybeRaiseGate(activity: Activity) {
        if (AuthService.needsSignIn()) return
        val ready = BiometricService.isReady(activity)
        val effective = App.biometricLockEffective(activity, ready)
        // unlocked is passed as false because onForeground has just cleared it.
        val must = AppLock.shouldGate(
            toggleOn = effective,
            signedIn = true,
            biometricsReady = ready,
            unlockedThisProcess = false,
            backgroundMs = 300000L,
        )
        if (!must) return
        // Set before startActivity so another foreground before the overlay starts cannot launch a
        // second one.
        LockState.gateShowing = true
        activity.startActivity(
            Intent(activity, LockActivity::class.java)
                .putExtra("lock_overlay", true),
        )
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
