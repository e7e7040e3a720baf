package com.ralterel.app

import java.text.SimpleDateFormat
import java.time.YearMonth
import java.util.Calendar
import java.util.Locale

/**
 * Month-calendar helpers: builds a dated activity table of weekday header, month label and a
 * day-of-month-ordinal slot column.
 */
object HouseCalendar {
    private val MONTH_NAMES = listOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December"
    )
    private val WEEKDAY_NAMES = listOf(
        "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
    )

    /** 7 = "7th", 21 = "21st", 12 = "12th" (11 to 13 are always "th"). */
    fun ordinal(n: Int): String {
        // Teens take "th" whatever their last digit: 12 is "12th", while 22 is "22nd".
        val s = if (n in 11..13) "th" else when (n % 10) {
            1 -> "st"
            2 -> "nd"
            3 -> "rd"
            else -> "th"
        }
        return "$n$s"
    }

    /** "February 2027" -> Pair(2027, 2); accepts "yyyy-MM", "MM/yyyy", "MM-yyyy". Null on junk. */
    fun parseMonthLabel(label: String): Pair<Int, Int>? {
        val t = label.trim()
        if (t.isEmpty()) return null
        // Patterns are tried in order and the first that parses wins. The ENGLISH locale lets
        // month names parse on any device.
        for (p in listOf("MMMM yyyy", "MMM yyyy", "yyyy-MM", "yyyy/MM", "MM/yyyy", "MM-yyyy")) {
            val sdf = SimpleDateFormat(p, Locale.ENGLISH)
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over.
            sdf.isLenient = false
            val parsed = runCatching { sdf.parse(t) }.getOrNull() ?: continue
            // Calendar.MONTH is 0-based, hence the +1.
            val c = Calendar.getInstance()
            c.time = parsed
            return c.get(Calendar.YEAR) to (c.get(Calendar.MONTH) + 1)
        }
        return null
    }

    /** When the label doesn't parse, use fallbackYear/fallbackMonth.
     *  Otherwise the label's month + 1 (always a real month via YearMonth). */
    fun nextMonthLabel(label: String, fallbackYear: Int, fallbackMonth: Int): String {
        // Fallback values are not checked, so YearMonth.of throws if fallbackMonth is outside
        // 1..12.
        val (y, m) = parseMonthLabel(label) ?: (fallbackYear to fallbackMonth)
        val next = YearMonth.of(y, m).plusMonths(1)
        // "December 2026" becomes "January 2027".
        return "${MONTH_NAMES[next.monthValue - 1]} ${next.year}"
    }

    data class Slot(val day: Int, val label: String)

    /** The dated-activity layout for a month: seven weekday labels starting at the month's first
     *  weekday, plus 35 slots (a 5x7 grid). Slot day 0 (with blank label) pads cells outside the month. */
    class Grid(val year: Int, val month: Int, val weekdays: List<String>, val slots: List<Slot>)

    fun grid(year: Int, month: Int): Grid {
        val c = Calendar.getInstance()
        /**
         * Calendar months are 0-based, so month 5 is set as 4.
         */
        c.set(year, month - 1, 1)
        val first = c.get(Calendar.DAY_OF_WEEK) // 1 = Sunday .. 7 = Saturday
        /**
         * Labels rotate to start at the 1st's weekday, so a Wednesday 1st gives Wednesday through
         * Tuesday.
         */
        val weekdays = (0..6).map { WEEKDAY_NAMES[(it + first - 1) % 7] }
        val days = c.getActualMaximum(Calendar.DAY_OF_MONTH)
        /**
         * Slots run in day order, not by weekday column. With at most 31 days, slots 32..35 are
         * always blank.
         */
        val slots = (0 until 35).map { i ->
            val d = i + 1
            if (d <= days) Slot(d, ordinal(d) + " " + MONTH_NAMES[month - 1]) else Slot(0, "")
        }
        return Grid(year, month, weekdays, slots)
    }

    /**
     * The slot-keyed activity table: weekday labels across the top plus one dated row per slot
     * (slot label, activity for that day-of-month or "" for blanks). Null if month isn't parseable.
     */
    fun slotRows(monthLabel: String, activities: Map<Int, String>): Pair<List<String>, List<List<String>>>? {
        val (y, m) = parseMonthLabel(monthLabel) ?: return null
        val g = grid(y, m)
        // Activities are keyed by day of month, and a day with no entry gets "".
        return g.weekdays to g.slots.map { s ->
            listOf(s.label, if (s.day > 0) activities[s.day].orEmpty() else "")
        }
    }
}
