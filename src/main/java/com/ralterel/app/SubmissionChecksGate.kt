package com.ralterel.app

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate

/**
 * Dismiss gate for the submission reminders. A dismissed reminder is recorded
 * in private prefs (keyed by plan-item id), and [SubmissionChecks.missingItems]
 * will not re-add a dismissed id.
 */
object SubmissionChecksGate {

    private const val PREFS = "submission_checks"
    private const val KEY_DISMISSED = "dismissed_ids"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun dismissed(ctx: Context): Set<String> =
        prefs(ctx).getStringSet(KEY_DISMISSED, emptySet())?.toSet() ?: emptySet()

    fun dismiss(ctx: Context, item: PlanItem) {
        // Items that are not reminders are never recorded as dismissed.
        if (!SubmissionChecks.isCheck(item)) return
        // A new set holding the old ids plus this one is written; ids are never removed.
        prefs(ctx).edit()
            .putStringSet(KEY_DISMISSED, dismissed(ctx) + item.id)
            .apply()
    }

    /** Add today's missing reminders (titles resolved from resources). Returns #added. */
    fun ensure(ctx: Context, store: Store): Int {
        val titles = mapOf(
            SubmissionChecks.KEY_SCORECARD to ctx.getString(R.string.subcheck_title_scorecard),
            SubmissionChecks.KEY_LEADERSHIP to ctx.getString(R.string.subcheck_title_leadership),
            SubmissionChecks.KEY_DASHBOARD to ctx.getString(R.string.subcheck_title_dashboard),
            SubmissionChecks.KEY_MONTHLY_STATS to ctx.getString(R.string.subcheck_title_monthly_stats),
            SubmissionChecks.KEY_MONTHLY_PLANNER to ctx.getString(R.string.subcheck_title_monthly_planner)
        )
        // LocalDate.now() uses the device's default time zone, so the current occurrence switches
        // at local midnight.
        val missing = SubmissionChecks.missingItems(
            store.plans, LocalDate.now(), titles, dismissed(ctx)
        )
        for (item in missing) store.upsertPlan(item)
        // This is the number of new reminders; ids already present or dismissed are skipped, not
        // counted.
        return missing.size
    }
}
