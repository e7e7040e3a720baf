/*
 * Derives the date label that each tool item is grouped under, and orders those groups newest
 * first.
 */
package com.ralterel.app

object ToolDates {

    fun displayDate(item: ToolItem, noDate: String): String =
        formatDisplayDate(item.createdDate).ifBlank { noDate }

    /**
     * Normalises year-month-day text to a zero-padded form, or returns null when it lacks three
     * integer parts or the year, month or day is out of range; for example, a four-digit year with
     * month 4 and day 7 becomes YYYY-04-07.
     */
    fun isoSortKey(iso: String): String? {
        val parts = iso.trim().split("-")
        if (parts.size != 3) return null
        val y = parts[0].toIntOrNull()
        val m = parts[1].toIntOrNull()
        val d = parts[2].toIntOrNull()
        if (y == null || m == null || d == null) return null
        if (m !in 1..12 || d !in 1..31 || y < 1000) return null
        return "%04d-%02d-%02d".format(y, m, d)
    }

    fun dateGroups(items: List<ToolItem>, noDate: String): List<Pair<String, List<ToolItem>>> {
        val grouped = items.groupBy { displayDate(it, noDate) }
        val maxSortByDisplay = grouped.mapValues { (_, group) ->
            group.mapNotNull { isoSortKey(it.createdDate) }.maxOrNull()
        }
        // Groups with a valid key come first, newest first, because zero-padded keys compare
        // chronologically as strings; ties and keyless groups fall back to descending label order.
        return grouped.keys
            .sortedWith(
                compareByDescending<String> { maxSortByDisplay[it] != null }
                    .thenByDescending { maxSortByDisplay[it] }
                    .thenByDescending { it }
            )
            .map { date -> date to grouped.getValue(date) }
    }
}
