package com.ralterel.app

import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Recurring safety-administration submissions (weekly + monthly) the user must
 * complete. Each occurrence is materialised as a reminder PlanItem so it stays
 * visible on the plan.
 *
 * For every rule the current and the next occurrence are considered; an
 * occurrence already on the plan or dismissed generates nothing — no duplicates.
 *
 * Schedule:
 *   - scorecard        : weekly, Saturday
 *   - leadership       : weekly, Saturday
 *   - weekly_dashboard : weekly, Monday
 *   - monthly_stats    : monthly, 22nd
 *   - monthly_planner  : monthly, 28th
 */
object SubmissionChecks {

    const val SOURCE_PREFIX = "subcheck:"

    const val KEY_SCORECARD = "scorecard"
    const val KEY_LEADERSHIP = "leadership"
    const val KEY_DASHBOARD = "weekly_dashboard"
    const val KEY_MONTHLY_STATS = "monthly_stats"
    const val KEY_MONTHLY_PLANNER = "monthly_planner"

    val RULES: List<SubmissionRule> = listOf(
        SubmissionRule(KEY_SCORECARD, DayOfWeek.SATURDAY, null),
        SubmissionRule(KEY_LEADERSHIP, DayOfWeek.SATURDAY, null),
        SubmissionRule(KEY_DASHBOARD, DayOfWeek.MONDAY, null),
        SubmissionRule(KEY_MONTHLY_STATS, null, 22),
        SubmissionRule(KEY_MONTHLY_PLANNER, null, 28)
    )

    fun rule(key: String): SubmissionRule? = RULES.find { it.key == key }

    /** Deterministic id for one occurrence — independent of display strings. */
    fun itemId(key: String, due: LocalDate): String = "subcheck-$key-$due"

    fun sourceTag(key: String): String = SOURCE_PREFIX + key
    /**
     * Only items whose source tag starts with the prefix are reminders; the gate relies on this.
     */
    fun isCheck(item: PlanItem): Boolean = item.sourceReportId.startsWith(SOURCE_PREFIX)

    /** The occurrence whose deadline is on/most recently before [today]. */
    fun currentDue(rule: SubmissionRule, today: LocalDate): LocalDate =
        if (rule.weekly) {
            // Weekly rules always have dayOfWeek set, because that is what makes them weekly.
            val dow = rule.dayOfWeek!!
            // most recent deadline on/before today (Sat→Sat, Mon→Mon)
            val delta = ((today.dayOfWeek.value - dow.value) + 7) % 7
            today.minusDays(delta.toLong())
        } else {
            // A rule that is not weekly must carry monthDay, or this throws.
            val day = rule.monthDay!!
            // withDayOfMonth throws for a day the month lacks; 22 and 28 exist in every month, and
            // so does the same day one month later.
            val thisMonth = today.withDayOfMonth(day)
            // Today 10 March with day 22 gives 22 February; today 22 March gives 22 March.
            if (today.dayOfMonth >= day) thisMonth else thisMonth.minusMonths(1)
        }

    /** The occurrence after [currentDue]. */
    fun nextDue(rule: SubmissionRule, today: LocalDate): LocalDate {
        val c = currentDue(rule, today)
        return if (rule.weekly) c.plusWeeks(1) else c.plusMonths(1)
    }

    /** All occurrences to consider for a given day: current + next, per rule. */
    fun occurrences(today: LocalDate): List<Pair<SubmissionRule, LocalDate>> {
        val out = mutableListOf<Pair<SubmissionRule, LocalDate>>()
        for (rule in RULES) {
            out.add(rule to currentDue(rule, today))
            out.add(rule to nextDue(rule, today))
        }
        return out
    }

    /**
     * Pure: given today's plans and the already-dismissed ids, return the
     * reminder PlanItems to add (current + upcoming occurrence per rule) that
     * are neither already on the plan nor dismissed. Titles are passed in.
     */
    fun missingItems(
        existing: List<PlanItem>,
        today: LocalDate,
        titles: Map<String, String>,
        dismissed: Set<String> = emptySet()
    ): List<PlanItem> {
        val present = existing.map(PlanItem::id).toHashSet()
        val out = mutableListOf<PlanItem>()
        for ((rule, due) in occurrences(today)) {
            // The id comes only from the key and the ISO date, so changing a title never yields a
            // second item for the same occurrence.
            val id = itemId(rule.key, due)
            if (id in present || id in dismissed) continue
            present.add(id) // guards key collision across overlapping occurrences
            out.add(
                PlanItem(
                    id,
                    "",
                    "report_submit",
                    titles[rule.key] ?: rule.key,
                    due.toString(),
                    "",
                    "",
                    1,
                    "none",
                    sourceReportId = sourceTag(rule.key)
                )
            )
        }
        return out
    }
}
