/*
 * Keeps one AlarmManager alarm per open plan, a daily 08:00 sweep alarm and an optional one-minute
 * test alarm, all as broadcasts to PlanAlarmReceiver told apart by action and request code.
 * reschedule walks every stored plan and either cancels its alarm or sets it at the plan's remind
 * instant. If that instant has passed, it uses a catch-up time instead, recorded in
 * SharedPreferences so it is given once per day. The show methods post the plan, sweep and test
 * notifications on one high-importance channel, and each notification opens PlannerActivity.
 */
package com.ralterel.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/**
 * Plan reminders via [AlarmManager] + one notification channel.
 *
 * One alarm is kept per plan at its remind instant, keyed by `PlanItem.id`. [reschedule]
 * recomputes them all; "done" cancels the alarm.
 */
object PlanReminder {

    const val CHANNEL_ID = "plan_reminders"
    /**
     * SharedPreferences file that holds, per plan, the date of its last catch-up reminder.
     */
    private const val PREFS = "plan_reminder_state"

    /** Extra naming the [PlanItem] a fired alarm is about. */
    const val EXTRA_PLAN_ID = "plan_id"

    /**
     * The three actions let the receiver tell a plan alarm, the daily sweep and the test alarm
     * apart.
     */
    const val ACTION_PLAN = "com.ralterel.app.action.PLAN_REMIND"
    const val ACTION_SWEEP = "com.ralterel.app.action.PLAN_SWEEP"
    const val ACTION_TEST = "com.ralterel.app.action.PLAN_TEST"

    /**
     * Each of these codes is used both as the PendingIntent request code and as the notification
     * id for its kind.
     */
    private const val SWEEP_CODE = 24301
    private const val TEST_CODE = 32343
    /**
     * The full key is this prefix followed by the plan id.
     */
    private const val KEY_DAY_FALLBACK = "day_fallback:"

    // --- permissions ---

    /** POST_NOTIFICATIONS is runtime-granted from Android 13; earlier releases allow implicitly. */
    fun notificationsAllowed(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

    /** Exact alarms need user consent on API 31+ (special app access, revocable any time). */
    fun exactAvailable(ctx: Context): Boolean {
        // Below API 31, exact alarms need no user consent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return false
        // Any exception from the check counts as no exact-alarm access.
        return runCatching { am.canScheduleExactAlarms() }.getOrDefault(false)
    }

    /**
     * Alarms use RTC_WAKEUP, so `at` is wall-clock epoch millis. If the exact call throws, for
     * example because access was revoked after the check, the inexact call is tried. A failure
     * there is dropped without notice.
     */
    private fun setAlarm(ctx: Context, am: AlarmManager, at: Long, pi: PendingIntent) {
        // Exact while-idle when permitted, inexact fallback otherwise — a reminder must still land.
        val exact = exactAvailable(ctx) &&
            runCatching { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) }.isSuccess
        if (!exact) runCatching { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) }
    }

    /**
     * Any type not listed, including an empty one, falls back to the "other" label.
     */
    fun typeLabel(ctx: Context, type: String): String = ctx.getString(
        when (type) {
            "meeting" -> R.string.plan_type_meeting
            "inspection" -> R.string.plan_type_inspection
            "walkthrough" -> R.string.plan_type_walkthrough
            "training" -> R.string.plan_type_training
            "report_submit" -> R.string.plan_type_report_submit
            "report_prepare" -> R.string.plan_type_report_prepare
            "audit" -> R.string.plan_type_audit
            "drill" -> R.string.plan_type_drill
            else -> R.string.plan_type_other
        }
    )

    // --- notifications ---

    fun ensureChannel(ctx: Context) {
        // The channel is only created when missing, so later calls are just a lookup.
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    ctx.getString(R.string.plan_channel_name),
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }
    }

    /**
     * Every notification is built here, so the channel exists before anything is posted.
     */
    private fun builder(ctx: Context): Notification.Builder {
        ensureChannel(ctx)
        return Notification.Builder(ctx, CHANNEL_ID)
    }

    /**
     * The request code is planId.hashCode(), so the same id always gives a matching PendingIntent.
     * That lets reschedule and cancelFor reach the same alarm, and FLAG_UPDATE_CURRENT refreshes
     * the extra.
     */
    private fun planIntent(ctx: Context, planId: String): PendingIntent {
        val intent = Intent(ctx, PlanAlarmReceiver::class.java)
            .setAction(ACTION_PLAN)
            .putExtra(EXTRA_PLAN_ID, planId)
        return PendingIntent.getBroadcast(
            ctx, planId.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * A fixed request code keeps a single sweep alarm, and each reschedule replaces it.
     */
    private fun sweepIntent(ctx: Context): PendingIntent {
        val intent = Intent(ctx, PlanAlarmReceiver::class.java).setAction(ACTION_SWEEP)
        return PendingIntent.getBroadcast(
            ctx, SWEEP_CODE, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    fun reschedule(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        // Tolerate a store that cannot be built yet (best-effort, like the rest of the app).
        val store = runCatching { App.store(ctx) }.getOrNull() ?: return
        // One snapshot of the clock is used for every plan in the pass.
        val now = System.currentTimeMillis()
        val today = LocalDate.now()
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        for (plan in store.plans) {
            val pending = planIntent(ctx, plan.id)
            if (plan.done) {
                am.cancel(pending)
                continue
            }
            // A plan with no remind instant gets -1. That fails the range check below and ends in
            // a cancel.
            val at = PlanLogic.remindInstant(plan, today)?.atZone(ZoneId.systemDefault())
                ?.toInstant()?.toEpochMilli() ?: -1L

            // A remind moment already in the past falls back to 08:00 on the plan's effective day.
            // If that is past too, a plan due today gets a single notification a minute after the
            // change, at most once per calendar day across reschedules.
            val eligible = at in 1..now
            // The fallback applies only when the remind instant is positive and not after now.
            // Example: remind at 18:00 yesterday for a plan due tomorrow gives tomorrow 08:00,
            // which is still ahead. Remind at 07:00 today for a plan due today, with now 09:00,
            // gives now plus one minute.
            val fallbackAt: Long? = if (eligible) {
                val day = PlanLogic.effectiveDate(plan, today)
                when {
                    // With no effective day, or one already gone, there is no fallback. The past
                    // instant is then kept as the target and the alarm is cancelled.
                    day == null || day.isBefore(today) -> null
                    else -> {
                        val dayAt = day.atTime(LocalTime.of(8, 0)).atZone(ZoneId.systemDefault())
                            .toInstant().toEpochMilli()
                        when {
                            dayAt > now -> dayAt
                            day.isEqual(today) -> {
                                val key = KEY_DAY_FALLBACK + plan.id
                                // The stored value is the ISO date, so the catch-up fires once per
                                // plan per calendar day. A second reschedule that same day leaves
                                // this plan's alarm as it stands.
                                if (prefs.getString(key, "") == day.toString()) {
                                    // Skips both setting and cancelling, so any alarm armed
                                    // earlier stays in place.
                                    continue
                                } else {
                                    // apply() writes in the background. The key is updated before
                                    // the alarm is set.
                                    prefs.edit().putString(key, day.toString()).apply()
                                    now + 60_000L // one minute from now
                                }
                            }
                            else -> null
                        }
                    }
                }
            } else {
                null
            }
            val target = fallbackAt ?: at
            // A target that is not in the future cancels any earlier alarm for this plan.
            if (target > now) setAlarm(ctx, am, target, pending) else am.cancel(pending)
        }

        // One daily sweep at 08:00 so overdue / coming-up plans surface.
        val nextSweep = LocalDateTime.of(today, LocalTime.of(8, 0))
            .let { if (it.isAfter(LocalDateTime.now())) it else it.plusDays(1) }
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Example: at 07:30 the sweep is set for 08:00 today, and at 09:00 for 08:00 tomorrow.
        // This uses its own LocalDateTime.now() rather than the `now` snapshot.
        setAlarm(ctx, am, nextSweep, sweepIntent(ctx))
    }

    /** Cancel a deleted plan's alarm (its pending intent is keyed by plan id). */
    fun cancelFor(ctx: Context, planId: String) {
        // With no AlarmManager available, nothing happens.
        ctx.getSystemService(AlarmManager::class.java)?.cancel(planIntent(ctx, planId))
    }

    /**
     * All notifications share this request code and open the planner. CLEAR_TOP removes any
     * activities above an existing planner instance.
     */
    private fun openPlannerIntent(ctx: Context): PendingIntent {
        val open = Intent(ctx, PlannerActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(
            ctx, 0xA001, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * The project name is looked up only when the plan has a project id and the store can be
     * built. Otherwise it is left out of the text, which reads "label · date time · project".
     */
    fun showReminder(ctx: Context, plan: PlanItem) {
        val store = runCatching { App.store(ctx) }.getOrNull()
        val projectName = plan.projectId.takeIf { it.isNotEmpty() }
            ?.let { store?.project(it)?.name }

        val text = buildString {
            append(typeLabel(ctx, plan.type))
            append(" · ").append(plan.date)
            if (plan.time.isNotBlank()) append(" ").append(plan.time)
            if (!projectName.isNullOrBlank()) append(" · ").append(projectName)
        }
        val notification = builder(ctx)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(PlanTypes.emoji(plan.type) + " " + plan.title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(openPlannerIntent(ctx))
            .setAutoCancel(true)
            .build()
        // The notification id is plan.id.hashCode(), so a newer reminder for the same plan
        // replaces the older one. Failures to post are swallowed.
        ctx.getSystemService(NotificationManager::class.java)
            ?.runCatching { notify(plan.id.hashCode(), notification) }
    }

    /**
     * Uses TEST_CODE as the notification id, so a repeated test replaces the previous one.
     */
    fun showTest(ctx: Context) {
        val notification = builder(ctx)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("🔔 " + ctx.getString(R.string.plan_test_title))
            .setContentText(ctx.getString(R.string.plan_test_body))
            .setContentIntent(openPlannerIntent(ctx))
            .setAutoCancel(true)
            .build()
        ctx.getSystemService(NotificationManager::class.java)
            ?.runCatching { notify(TEST_CODE, notification) }
    }

    /** Arms a one-shot test alarm ~1 minute out, independent of any real plan. */
    fun scheduleTest(ctx: Context) {
        // The fixed TEST_CODE means calling this again re-arms the single pending test alarm
        // instead of adding another.
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val intent = Intent(ctx, PlanAlarmReceiver::class.java).setAction(ACTION_TEST)
        val pending = PendingIntent.getBroadcast(
            ctx, TEST_CODE, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val at = System.currentTimeMillis() + 60_000L
        setAlarm(ctx, am, at, pending)
    }

    fun showSweep(ctx: Context) {
        val store = runCatching { App.store(ctx) }.getOrNull() ?: return
        val today = LocalDate.now()
        val openPlans = store.plans.filter { !it.done }
        // Open plans are counted by PlanLogic's bucket for today.
        val overdue = openPlans.count { PlanLogic.bucket(it, today) == PlanLogic.Bucket.OVERDUE }
        val dueToday = openPlans.count { PlanLogic.bucket(it, today) == PlanLogic.Bucket.TODAY }
        // Coming up: due after today, but its remind day has already arrived.
        val comingUp = openPlans.count {
            val day = PlanLogic.effectiveDate(it, today)
            val remindDay = PlanLogic.remindInstant(it, today)?.toLocalDate()
            // A plan due in two days counts if its remind instant falls today or earlier. If the
            // remind instant is tomorrow, it does not.
            day != null && remindDay != null && day.isAfter(today) && !remindDay.isAfter(today)
        }
        // With nothing to report, no notification is posted.
        if (overdue == 0 && dueToday == 0 && comingUp == 0) return

        // Only non-zero counts are listed, in the order today, coming up, overdue, for example "2
        // today · 1 overdue".
        val body = buildList {
            if (dueToday > 0) add("$dueToday today")
            if (comingUp > 0) add("$comingUp coming up")
            if (overdue > 0) add("$overdue overdue")
        }.joinToString(" · ")
        val notification = builder(ctx)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("🗓 " + ctx.getString(R.string.plan_sweep_title))
            .setContentText(body)
            .setContentIntent(openPlannerIntent(ctx))
            .setAutoCancel(true)
            .build()
        // The fixed SWEEP_CODE id makes each sweep summary replace the previous one.
        ctx.getSystemService(NotificationManager::class.java)
            ?.runCatching { notify(SWEEP_CODE, notification) }
    }
}
