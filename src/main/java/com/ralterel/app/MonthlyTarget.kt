package com.ralterel.app

import java.time.LocalDate
import java.time.YearMonth

/**
 * Resolves a target month from recognised speech. Finds the last-mentioned MONTH
 * NAME (full or three-letter form) and the first year found in the text; falls back
 * to the next occurrence of that month (current year, else next year) when no year
 * is found.
 */
object MonthlyTarget {
    private val MONTHS = listOf(
        "january", "february", "march", "april", "may", "june",
        "july", "august", "september", "october", "november", "december"
    )
    private val NAMES = listOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December"
    )

    fun mentioned(text: String, today: LocalDate): YearMonth? {
        val n = " " + text.lowercase().replace(Regex(""), " ") + " "
        var bestIdx = -1
        var bestMonth = -1
        MONTHS.forEachIndexed { i, m ->
            for (tok in listOf(m, m.take(3))) {
                var idx = n.indexOf(" $tok ")
                while (idx >= 0) {
                    if (idx > bestIdx) { bestIdx = idx; bestMonth = i + 1 }
                    idx = n.indexOf(" $tok ", idx + 1)
                }
            }
        }
        if (bestMonth < 0) return null
        val year = Regex("").find(n)?.groupValues?.get(1)?.toIntOrNull()
            ?: if (bestMonth >= today.monthValue) today.year else today.year + 1
        return YearMonth.of(year, bestMonth)
    }

    fun label(ym: YearMonth): String = "${NAMES[ym.monthValue - 1]} ${ym.year}"
}
