/*
 * Counts the app's started activities. Every start goes to Presence.onForeground, and
 * Presence.onBackground is called when the count falls back to zero. Moving between screens starts
 * the new activity before stopping the old one, so the count stays above zero.
 */
package com.ralterel.app

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Drives [Presence] from the app's started screens: each start is passed on (a session opens at the
 * first one with a signed-in user; Presence ignores the rest), 1→0 is the app going to the background.
 */
internal object PresenceLifecycle : Application.ActivityLifecycleCallbacks {

    /**
     * Only these lifecycle callbacks change it, and they run on the main thread.
     */
    private var startedCount = 0

    override fun onActivityStarted(activity: Activity) {
        // The first screen after signing in opens the session; while one is open this is ignored.
        Presence.onForeground(activity)
        startedCount++
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
        if (startedCount == 0) Presence.onBackground(activity)
    }

    /**
     * The remaining callbacks play no part in presence.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
