package com.ralterel.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the per-item plan reminders, the daily sweep and the test ping.
 * For a per-item alarm it shows a notification for that plan if it is still
 * open; for the sweep it shows the sweep notification and then re-arms it.
 */
class PlanAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Test ping — shows one notification.
        if (intent.action == "com.ralterel.app.action.PLAN_TEST") {
            PlanReminder.showTest(ctx)
            return
        }
        // Pure system sweep — not tied to a stored plan object.
        if (intent.action == "com.ralterel.app.action.PLAN_SWEEP") {
            PlanReminder.showSweep(ctx)
            // Re-arm so the chain continues even if the app isn't opened.
            PlanReminder.reschedule(ctx)
            return
        }

        val id = intent.getStringExtra("plan_id") ?: return
        // If the store can't be opened, no reminder is shown.
        val store = runCatching { App.store(ctx) }.getOrNull() ?: return
        // A plan deleted since the alarm was set, or already done, shows nothing.
        val item = store.plans.firstOrNull { it.id == id } ?: return
        if (!item.done) PlanReminder.showReminder(ctx, item)
    }
}
