/*
 * Keeps live activities in creation order by listening to application lifecycle callbacks once
 * install has registered it. Back navigation uses this list to learn which screen classes lie
 * beneath a given activity.
 */
package com.ralterel.app

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Live activities in creation order (newest last) for the back navigation rules. */
object NavStack : Application.ActivityLifecycleCallbacks {
    private val stack = ArrayList<Activity>()

    fun install(app: Application) {
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Removing first keeps an activity from appearing twice.
        stack.remove(activity); stack.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        stack.remove(activity)
    }
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    /** Class names below [activity] in the stack, nearest first (for [NavParents.decide]). */
    fun belowClassNames(activity: Activity): List<String> {
        val idx = stack.lastIndexOf(activity)
        // An activity that is absent (-1) or at the bottom (0) has nothing beneath it; otherwise
        // the reversed sublist puts the nearest first.
        if (idx <= 0) return emptyList()
        return stack.subList(0, idx).asReversed().map { it.javaClass.name }
    }
}
