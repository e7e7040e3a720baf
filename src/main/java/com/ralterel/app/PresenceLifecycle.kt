package com.ralterel.app

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Drives [Presence] from the app's started-activity count: 0→1 is the app coming to the
 * foreground, 1→0 is it going to the background.
 */
internal object PresenceLifecycle : Application.ActivityLifecycleCallbacks {

    private var startedCount = 0

    override fun onActivityStarted(activity: Activity) {
        // Moving between the app's own screens keeps the count above zero.
        if (startedCount == 0) Presence.onForeground(activity)
        startedCount++
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
        if (startedCount == 0) Presence.onBackground(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
