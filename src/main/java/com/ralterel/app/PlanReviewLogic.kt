package com.ralterel.app

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/**
 * Pure logic behind the month plan review: the day map ↔ editable rows,
 * edits (edit / delete / date re-pick with the Friday rule), the date label, and
 * the activities JSON round-trip. Every function returns a new list and never
 * mutates its inputs.
 *
 * Day numbers can repeat (several activities on one day); the date re-pick never
 * places a day on a Friday nor past month end.
 */
object PlanReviewLogic {

    data class Row(val day: Int, val text: String)

    /** Stacked "\n" cells → one row per activity, day ascending (stable within a day). */
    fun rowsFromMap(map: Map<Int, String>, year: Int, month: Int): List<Row> {
        /**
         * YearMonth.of throws DateTimeException when month is outside 1..12.
         */
        val last = YearMonth.of(year, month).lengthOfMonth()
        /**
         * Keys are sorted before filtering, so rows come out day-ascending, and days outside the
         * month are dropped. For example, key 30 in February 2026 (28 days) yields no rows.
         */
        return map.keys.sorted().filter { it in 1..last }
            .flatMap { day -> (map[day] ?: "").split("\n")
                .map { it.trim() }.filter { it.isNotEmpty() }.map { Row(day, it) } }
    }

    /** Rows → day map (same day's rows stacked "\n", blank text dropped). */
    fun mapFromRows(rows: List<Row>): Map<Int, String> =
        rows.sortedBy { it.day }
            .filter { it.text.isNotBlank() }
            .groupBy({ it.day }, { it.text.trim() })
            .mapValues { (_, texts) -> texts.joinToString("\n") }

    /** Edit one activity's text. Blank text or a bad index leaves the list unchanged. */
    fun editText(rows: List<Row>, index: Int, newText: String): List<Row> {
        if (index !in rows.indices) return rows
        val t = newText.trim()
        if (t.isEmpty()) return rows                                   // refuse a blank edit
        return rows.mapIndexed { i, r -> if (i == index) r.copy(text = t) else r }
    }

    /** Delete one activity. Bad index leaves the list unchanged. */
    fun deleteRow(rows: List<Row>, index: Int): List<Row> =
        if (index in rows.indices) rows.filterIndexed { i, _ -> i != index } else rows

    /** Whether a day may hold an activity: inside the month and never a Friday. */
    fun canPlace(year: Int, month: Int, day: Int): Boolean {
        val last = YearMonth.of(year, month).lengthOfMonth()
        if (day !in 1..last) return false
        // The range check above keeps LocalDate.of from throwing here.
        return LocalDate.of(year, month, day).dayOfWeek != DayOfWeek.FRIDAY
    }

    /**
     * Move an activity to another day (`null` when refused: bad index, day outside
     * the month, or a Friday). Re-sorted by day, same-day rows in their existing order.
     */
    fun moveDay(rows: List<Row>, index: Int, newDay: Int, year: Int, month: Int): List<Row>? {
        // Refusal returns null rather than the input list, so callers can tell a rejected move
        // from a no-op.
        if (index !in rows.indices || !canPlace(year, month, newDay)) return null
        // sortedBy is stable, so the moved row lands after rows already on its new day, and
        // same-day rows keep their order.
        return rows.mapIndexed { i, r -> if (i == index) r.copy(day = newDay) else r }
            .sortedBy { it.day }
    }

    /**
     * Add an activity on a day (`null` when refused: blank text, day outside the
     * month, or a Friday). Re-sorted by day, same-day rows stacked in input order.
     */
    fun addRow(rows: List<Row>, day: Int, text: String, year: Int, month: Int): List<Row>? {
        val t = text.trim()
        if (t.isEmpty() || !canPlace(year, month, day)) return null
        // The new row is appended before the stable sort, so it goes last among rows on the same
        // day.
        return (rows + Row(day, t)).sortedBy { it.day }
    }

    /** "Tuesday, 7 July 2026". */
    fun dateLabel(year: Int, month: Int, day: Int): String {
        // No range check here, so an invalid day throws DateTimeException. Locale.ENGLISH keeps
        // labels the same on every device.
        val d = LocalDate.of(year, month, day)
        return "${d.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)}, $day " +
            "${d.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH)} $year"
    }

    /** "7 · Tuesday". */
    fun dayOptionLabel(year: Int, month: Int, day: Int): String =
        "$day · ${LocalDate.of(year, month, day).dayOfWeek
            .getDisplayName(TextStyle.FULL, Locale.ENGLISH)}"

    /**
     * The fields map with its activity entries ("activities.{day}") replaced by
     * the non-blank entries of [activities], in day order.
     */
    fun withActivities(fields: Map<String, String>, activities: Map<Int, String>): Map<String, String> {
        // Old activity keys are removed first, so a day missing from activities does not keep a
        // stale entry. The remaining fields keep their original order.
        val out = LinkedHashMap(fields.filterKeys { !it.startsWith("activities.") })
        for (day in activities.keys.sorted())
            activities[day]?.takeIf { it.isNotBlank() }?.let { out["activities.$day"] = it }
        return out
    }

    /** Recover the day → activity map from the fields map. */
    fun activitiesFromFields(fields: Map<String, String>): Map<Int, String> =
        PptxCalendar.activitiesOf(fields)

    /** Stored table rows (row N is day N+1): day → trimmed col-1 text, blank cells
     *  skipped, rows past [daysInMonth] ignored. */
    fun activitiesFromStoredRows(rows: List<List<String>>, daysInMonth: Int): Map<Int, String> =
        rows.withIndex().take(daysInMonth.coerceAtLeast(0))
            .mapNotNull { (i, r) -> r.getOrElse(1) { "" }.trim()
                .takeIf { it.isNotEmpty() }?.let { i + 1 to it } }
            .toMap(sortedMapOf())

    /**
     * A day-keyed map carried over to another month: days beyond the new month's
     * length are dropped, then the Friday rule is applied.
     */
    fun carriedToMonth(source: Map<Int, String>, year: Int, month: Int): Map<Int, String> {
        val last = YearMonth.of(year, month).lengthOfMonth()
        // Dropping days first keeps days 29 to 31 out of shorter months. For example, day 31 is
        // dropped for April.
        val kept = LinkedHashMap(
            source.filterKeys { it in 1..last }
        )
        return MonthlyPlanLogic.applyFridayRule(kept, year, month)
    }

    // ---- activities JSON round-trip ----

    fun encodeMap(map: Map<Int, String>): String {
        val obj = LinkedHashMap<String, String?>()
        // Keys are sorted as numbers, so day 10 is written after day 2.
        map.keys.sorted().forEach { obj[it.toString()] = map[it] }
        return MiniJson.write(obj)
    }

    /** Unparseable JSON yields an empty map; non-numeric keys and blank texts are skipped. */
    fun decodeMap(json: String): Map<Int, String> {
        val out = sortedMapOf<Int, String>()
        // Any exception while parsing or reading the root as an object yields an empty map.
        val root = runCatching { MiniJson.obj(MiniJson.parse(json)) }.getOrDefault(emptyMap())
        for ((k, v) in root) {
            // Days are not checked against a month length here.
            val day = k.toIntOrNull() ?: continue
            val text = (MiniJson.str(v) ?: "").trim()
            if (text.isNotEmpty()) out[day] = text
        }
        return out
    }
}
