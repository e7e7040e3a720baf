package com.ralterel.app

import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Carry-forward of the daily manpower log: every working day after the last entered row gets an
 * AUTO row with the headcount and hours of the latest manual row before it, up to today. Friday
 * is the weekly rest day and is never carried.
 */
object ManhoursAuto {

    /** "AUTO" for a carried row whatever its stored spelling, else "MANUAL". */
    fun normalise(source: String): String =
        if (source.trim().equals("AUTO", ignoreCase = true)) "AUTO" else "MANUAL"

    private fun isFriday(date: String): Boolean =
        runCatching { LocalDate.parse(date).dayOfWeek == DayOfWeek.FRIDAY }.getOrDefault(false)

    /** AUTO rows that fall on a Friday; they are removed. */
    fun fridayAutoDays(entries: List<ManpowerEntry>): List<ManpowerEntry> =
        entries.filter { normalise(it.source) == "AUTO" && isFriday(it.date) }

    /**
     * The AUTO rows to write for one project's [entries] up to [today]: new rows for working days
     * with no row, and existing AUTO rows (same id) whose numbers no longer match the manual row
     * they carry. Manual rows are never touched; nothing is carried before the first manual row.
     */
    fun plan(entries: List<ManpowerEntry>, today: String): List<ManpowerEntry> {
        val end = runCatching { LocalDate.parse(today) }.getOrNull() ?: return emptyList()
        val byDate = entries.filter { runCatching { LocalDate.parse(it.date) }.isSuccess }.groupBy { it.date }
        val firstManual = byDate.values.flatten().filter { normalise(it.source) != "AUTO" }
            .minByOrNull { it.date } ?: return emptyList()
        val out = mutableListOf<ManpowerEntry>()
        var base = firstManual
        var day = LocalDate.parse(firstManual.date)
        while (!day.isAfter(end)) {
            val iso = day.toString()
            val rows = byDate[iso].orEmpty()
            val manual = rows.firstOrNull { normalise(it.source) != "AUTO" }
            if (manual != null) base = manual
            else if (day.dayOfWeek != DayOfWeek.FRIDAY) {
                val auto = rows.firstOrNull()
                if (auto == null) out += ManpowerEntry(projectId = base.projectId, date = iso,
                    headcount = base.headcount, hoursPerDay = base.hoursPerDay, source = "AUTO")
                else if (auto.headcount != base.headcount || auto.hoursPerDay != base.hoursPerDay)
                    out += auto.copy(headcount = base.headcount, hoursPerDay = base.hoursPerDay)
            }
            day = day.plusDays(1)
        }
        return out
    }
}
