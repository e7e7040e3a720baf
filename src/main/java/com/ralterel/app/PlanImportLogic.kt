package com.ralterel.app

import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/** Pure logic for finding and labelling the month a plan refers to. */
object PlanImportLogic {
    /**
     * Case-insensitive, with no word boundary before the month name.
     */
    private val MONTH_RX =
        Regex("""(January|February|March|April|May|June|July|August|September|October|November|December)\s+(\d{4})""",
            RegexOption.IGNORE_CASE)
    /**
     * Months outside 01–12 never match. The trailing boundary still lets "2026-09-15" yield (2026,
     * 9).
     */
    private val ISO_RX = Regex("""\b(\d{4})-(0[1-9]|1[0-2])\b""")

    /** Finds the first "Month YYYY" mention in the text, falling back to the first "YYYY-MM"; null if none. */
    fun findMonthYear(text: String): Pair<Int, Int>? {
        // A written month name wins even if an ISO date appears earlier in the text.
        val mt = MONTH_RX.find(text)
        if (mt != null) return HouseCalendar.parseMonthLabel("${mt.groupValues[1]} ${mt.groupValues[2]}")
        val iso = ISO_RX.find(text)
        if (iso != null) return Pair(iso.groupValues[1].toInt(), iso.groupValues[2].toInt())
        return null
    }

    /** "September 2026" */
    fun monthLabel(year: Int, month: Int): String =
        YearMonth.of(year, month).month.getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + year
}
