/*
 * Rewrites a day-then-month-name date match to the target month name, keeping the day and adding a
 * year only when the match had one.
 */
package com.ralterel.app

internal class DayOrdinalRewriter(
    private val lastDay: Int,
    private val year: Int,
    private val targetMonthName: String
) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val day = m.groupValues[1].toIntOrNull() ?: return m.value
        // A day past the target month's end, e.g. 31 when lastDay is 30, leaves the match as it
        // is.
        if (day > lastDay) return m.value
        val yr = if (m.groupValues[4].isBlank()) "" else " $year"
        return "$day${MonthlyPlanFill.ordinal(day).dropWhile { it.isDigit() }} " +
            "${MonthlyPlanFill.cased(m.groupValues[3], targetMonthName)}$yr"
    }
}
