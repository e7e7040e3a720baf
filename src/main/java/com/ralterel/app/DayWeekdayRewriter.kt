/*
 * Rewrites a weekday-month-day date to the target month and recomputes the weekday name, so the
 * new date reads consistently.
 */
package com.ralterel.app

internal class DayWeekdayRewriter(
    private val lastDay: Int,
    private val year: Int,
    private val month: Int,
    private val targetMonthName: String
) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val d = m.groupValues[3].toIntOrNull() ?: return m.value
        if (d > lastDay) return m.value
        // The weekday is derived from the new year, month and day, not copied from the match.
        val dow = MonthlyPlanFill.weekdayName(year, month, d)
        // A year is added after a comma only when group 5 captured one.
        val tail = if (m.groupValues[5].isBlank()) "" else ", $year"
        return "$dow, ${MonthlyPlanFill.cased(m.groupValues[2], targetMonthName)} $d" +
            MonthlyPlanFill.ordinal(d).dropWhile { it.isDigit() } + tail
    }
}
