package com.ralterel.app

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

/**
 * Pure helpers for the Monthly Plan: keeping user-allocated activities off Fridays.
 *
 * Any activity planned on a Friday is moved to the following day, or to the day
 * before when that Friday is the month's last day, and activities that end up on
 * the same day are joined with a newline. It is a pure, dependency-free transform
 * of the day map, independent of Android.
 */
object MonthlyPlanLogic {

    /** Separator used when several activities resolve to the same day. */
    const val JOINER = "\n"

    /**
     * Relocate any "activities.DAY" month-plan value that falls on a Friday.
     * [year]/[month] identify the plan month.
     *
     * @param fields existing month-plan values, key = "activities.DAY" -> text
     * @return [fields] itself when it holds no activity keys, otherwise a new map
     *   with the same non-activity keys followed by the relocated activity days
     */
    fun applyFridayRuleToFields(fields: Map<String, String>, year: Int, month: Int): Map<String, String> {
        // Peel out the activity days; leave every other field untouched.
        val activities = HashMap<Int, String>()
        for ((k, v) in fields) {
            val d = dayOf(k) ?: continue
            activities[d] = v
        }
        if (activities.isEmpty()) return fields
        val relocated = applyFridayRule(activities, year, month)
        val out = LinkedHashMap<String, String>()
        for ((k, v) in fields) if (dayOf(k) == null) out[k] = v
        for ((dd, v) in relocated) out["activities.$dd"] = v
        return out
    }

    /** Extract the day number from an activity key, or null if it isn't one. */
    private fun dayOf(key: String): Int? =
        if (key.startsWith("activities.")) key.removePrefix("activities.").toIntOrNull() else null

    /**
     * @param dayMap activity text keyed by day-of-month
     * @param year full year
     * @param month 1–12
     * @return a map from (possibly relocated) day-of-month to the trimmed activity
     *   text for that day, sorted by day, with blank activities dropped and
     *   co-located items joined with [JOINER]. Day numbers outside the month are
     *   kept as-is.
     */
    fun applyFridayRule(dayMap: Map<Int, String>, year: Int, month: Int): Map<Int, String> {
        val lastDay = YearMonth.of(year, month).lengthOfMonth()
        val out = sortedMapOf<Int, MutableList<String>>()
        for (day in dayMap.keys.sorted()) {
            val activity = dayMap[day]?.trim().orEmpty()
            if (activity.isEmpty()) continue

            // Move a Friday one day later, unless Friday is the last day of the
            // month, where it goes one day earlier.
            val resolved = if (day in 1..lastDay && LocalDate.of(year, month, day).dayOfWeek == DayOfWeek.FRIDAY) {
                if (day == lastDay) day - 1 else day + 1
            } else {
                day
            }
            out.getOrPut(resolved) { mutableListOf() }.add(activity)
        }
        return out.mapValues { (_, texts) -> texts.joinToString(JOINER) }
    }
}
