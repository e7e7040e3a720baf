package com.ralterel.app

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/**
 * Pure month-grid model for the second home slide. Weeks run Sat -> Fri.
 */
object HomeSecondSlide {

    data class CalCell(
        val day: Int,
        val inMonth: Boolean,
        val isToday: Boolean,
        val isFriday: Boolean,
        val date: String,
    )

    /** 42 cells (6 weeks) for the Sat-first month grid. */
    fun monthGrid(year: Int, month: Int, today: LocalDate): List<CalCell> {
        val ym = YearMonth.of(year, month)
        val first = ym.atDay(1)
        // lead cells so the 1st lands on Saturday: ISO Sat=6 .. Fri=5
        val lead = ((first.dayOfWeek.value - DayOfWeek.SATURDAY.value) + 7) % 7
        /**
         * Lead is 0..6 and a month has at most 31 days, so 42 cells always fit; a Friday 1st gives
         * lead 6, with days at cells 6..36.
         */
        val cells = mutableListOf<CalCell>()
        for (i in 0 until 42) {
            val n = i - lead + 1
            // Cells before the 1st and after the last day are blanks with day 0 and an empty date.
            if (n < 1 || n > ym.lengthOfMonth()) {
                cells += CalCell(0, false, false, false, "")
                continue
            }
            val d = ym.atDay(n)
            cells += CalCell(
                day = n,
                inMonth = true,
                isToday = d == today,
                isFriday = d.dayOfWeek == DayOfWeek.FRIDAY,
                date = d.toString(), // ISO yyyy-MM-dd
            )
        }
        return cells
    }

    /** "May 2026" */
    fun monthTitle(year: Int, month: Int): String {
        val ym = YearMonth.of(year, month)
        // A fixed US locale keeps the title independent of the device language.
        return ym.month.getDisplayName(TextStyle.SHORT, Locale.US) + " " + ym.year
    }

    /** Weekday letters, Sat-first. */
    fun weekdayHeaders(): List<String> {
        // Order must match the grid columns, where the column is the cell index mod 7, starting at
        // Saturday.
        val letters = listOf("S", "S", "M", "T", "W", "T", "F") // Sat, Sun, Mon, Tue, Wed, Thu, Fri
        return letters
    }

    /** Shift month by ±1, returning (year, month). */
    fun prevMonth(year: Int, month: Int): Pair<Int, Int> {
        // YearMonth carries the year, so (2026, 1) gives (2025, 12).
        val ym = YearMonth.of(year, month).minusMonths(1)
        return ym.year to ym.monthValue
    }

    fun nextMonth(year: Int, month: Int): Pair<Int, Int> {
        val ym = YearMonth.of(year, month).plusMonths(1)
        return ym.year to ym.monthValue
    }

    /** Proportional shares (open, closed, overdue) that sum to 1, for a status bar. */
    fun statusShares(open: Int, closed: Int, overdue: Int): Triple<Float, Float, Float> {
        val total = open + closed + overdue
        // A zero or negative total would divide by zero, so all-zero shares come back and do not
        // sum to 1. Counts 1, 1, 2 give 0.25, 0.25, 0.5.
        if (total <= 0) return Triple(0f, 0f, 0f)
        return Triple(open / total.toFloat(), closed / total.toFloat(), overdue / total.toFloat())
    }
}
