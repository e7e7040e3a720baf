package com.ralterel.app

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Pure logic for plan items. Operates on values only (no Android/storage).
 */
object PlanLogic {

    enum class Bucket { DONE, OVERDUE, TODAY, WEEK, LATER }

    /** Parse "YYYY-MM-DD" → LocalDate, null if invalid. */
    fun parseDate(s: String): LocalDate? =
        try { if (s.length == 10) LocalDate.parse(s) else null } catch (e: Exception) { null }

    /** Parse "HH:MM" → LocalTime, defaulting to 09:00. */
    fun parseTime(s: String): LocalTime =
        try { if (s.length == 5) LocalTime.parse(s) else null } catch (e: Exception) { null }
            ?: LocalTime.of(9, 0)

    /** Effective date of `item`: its stored date, or null if missing/invalid. */
    fun effectiveDate(item: PlanItem, today: LocalDate): LocalDate? = parseDate(item.date)

    fun bucket(item: PlanItem, today: LocalDate): Bucket {
        if (item.done) return Bucket.DONE
        val d = effectiveDate(item, today) ?: return Bucket.LATER
        return when {
            d.isBefore(today) -> Bucket.OVERDUE
            d.isEqual(today) -> Bucket.TODAY
            // WEEK covers 1 to 7 days ahead, both ends included. Anything further out, or undated,
            // is LATER.
            !d.isAfter(today.plusDays(7)) -> Bucket.WEEK
            else -> Bucket.LATER
        }
    }

    /** When the reminder should fire, or null if there is no date. */
    fun remindInstant(item: PlanItem, today: LocalDate): LocalDateTime? {
        val d = effectiveDate(item, today) ?: return null
        // A negative lead counts as zero, so the reminder never fires after the due date. With a
        // due date 3 days away and remindDays 2, it fires 1 day away at the item's time.
        val days = item.remindDays.coerceAtLeast(0)
        return d.minusDays(days.toLong()).atTime(parseTime(item.time))
    }

    /** The effective due moment itself (no lead). */
    fun dueInstant(item: PlanItem, today: LocalDate): LocalDateTime? {
        val d = effectiveDate(item, today) ?: return null
        return d.atTime(parseTime(item.time))
    }

    /** Step one repeat interval forward from a date; unknown repeats leave it unchanged. */
    fun step(d: LocalDate, repeat: String): LocalDate = when (repeat) {
        "weekly" -> d.plusWeeks(1)
        "monthly" -> d.plusMonths(1)
        "yearly" -> d.plusYears(1)
        else -> d // none
    }

    /**
     * Mutate `item` on completion:
     *  - none    → done = true
     *  - repeat  → reset done, then step from its date forward until it is AFTER today.
     * Returns the same (mutated) item for convenience.
     */
    fun complete(item: PlanItem, today: LocalDate, nowMillis: Long): PlanItem {
        if (item.repeat == "none") {
            item.done = true
            item.doneAt = nowMillis
        } else {
            // A missing or invalid date starts from today, so the next occurrence is one interval
            // after today.
            var d = parseDate(item.date) ?: today
            d = step(d, item.repeat)
            var guard = 0
            // The first step always runs, so a date already in the future still advances one
            // interval. The guard bounds the loop to 600 more steps, which also ends it when step
            // returns the date unchanged.
            while (!d.isAfter(today) && guard++ < 600) d = step(d, item.repeat)
            item.date = d.toString()
            item.done = false
            item.doneAt = 0L
        }
        return item
    }

    /** Sort by effective date, then time, then title. */
    fun sorted(items: List<PlanItem>, today: LocalDate): List<PlanItem> {
        // Undated items sort last through LocalDate.MAX. Title ties ignore case.
        return items.sortedWith(
            compareBy<PlanItem> { effectiveDate(it, today) ?: LocalDate.MAX }
                .thenBy { parseTime(it.time) }
                .thenBy { it.title.lowercase() }
        )
    }

    /**
     * The week window: Sat..Thu, except on Friday it rolls to the next
     * Saturday (start = tomorrow). Returns (start, start + 5 days).
     */
    fun weekWindow(today: LocalDate): Pair<LocalDate, LocalDate> {
        // Friday is outside Sat..Thu, so the window becomes tomorrow through the following
        // Thursday.
        val start: LocalDate = if (today.dayOfWeek == DayOfWeek.FRIDAY) {
            today.plusDays(1)
        } else {
            // days since the last Saturday: 0 = Sat, 1 = Sun, 2 = Mon .. 5 = Thu
            val dow = (today.dayOfWeek.value + 1) % 7
            // DayOfWeek runs Mon=1..Sun=7, so Wednesday gives (3+1)%7 = 4, and four days back is
            // Saturday.
            today.minusDays(dow.toLong())
        }
        return start to start.plusDays(5)
    }

    /**
     * Items that appear in the week-card at `today`:
     * not done AND effective date in [weekWindow]. Sorted by date then title.
     */
    fun weekCardItems(items: List<PlanItem>, today: LocalDate): List<PlanItem> {
        val (start, end) = weekWindow(today)
        return items
            .filter { !it.done }
            .filter { d -> val ed = effectiveDate(d, today); ed != null && !ed.isBefore(start) && !ed.isAfter(end) }
            .sortedWith(
                compareBy<PlanItem> { effectiveDate(it, today) ?: LocalDate.MAX }
                    .thenBy { it.title.lowercase() }
            )
    }

    /**
     * Pending items sorted by date+time, then done items sorted the same.
     */
    fun displayOrder(items: List<PlanItem>, today: LocalDate): List<PlanItem> {
        val pending = items.filter { !it.done }
        val done = items.filter { it.done }
        return sorted(pending, today) + sorted(done, today)
    }
}
