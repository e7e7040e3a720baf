/*
 * Rewrites a month-name-then-day date to the target month name with an ordinal suffix.
 */
package com.ralterel.app

internal class MonthDayRewriter(
    private val lastDay: Int,
    private val year: Int,
    private val targetMonthName: String
) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val d = m.groupValues[2].toIntOrNull() ?: return m.value
        if (d > lastDay) return m.value
        // A year follows after a comma only when group 4 matched one.
        val yr = if (m.groupValues[4].isBlank()) "" else ", $year"
        return "${MonthlyPlanFill.cased(m.groupValues[1], targetMonthName)} $d" +
            "${MonthlyPlanFill.ordinal(d).dropWhile { it.isDigit() }}$yr"
    }
}
