package com.ralterel.app

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Man-hours tracking logic.
 * Pure functions over the data model — no UI.
 *
 * Safe man-hours = accumulated man-hours since the LAST reportable-LTI date.
 * Recurrence rule: when a new LTI is recorded, safeHours resets to 0 and
 * counting restarts from that date.
 */
object Manhours {

    /** Cumulative man-hours across every manpower entry. */
    fun total(entries: List<ManpowerEntry>): Double = entries.sumOf { it.manhours }

    /** The most recent LTI event by date (ISO date strings — lexicographic
     *  ordering matches chronological order). Null if no LTIs. */
    fun latestLti(events: List<LtiEvent>): LtiEvent? =
        events.filter { it.date.isNotEmpty() }.maxByOrNull { it.date }

    /** Safe man-hours: sum of manhours from manpower entries dated AFTER
     *  the most recent LTI. When no LTIs exist, the whole cumulative
     *  total counts as safe. */
    fun safe(entries: List<ManpowerEntry>, events: List<LtiEvent>): Double {
        val last = latestLti(events)
        if (last == null) return total(entries)
        // The strict comparison excludes hours logged on the LTI date itself. Comparing the
        // strings only works for zero-padded ISO dates.
        return entries.filter { it.date > last.date }.sumOf { it.manhours }
    }

    /** The opening is only reusable when there is no formal LTI after it.
     *  Otherwise that LTI reset the tracker and the opening hours count as 0.
     *  An opening without an as-of date is dropped once any LTI exists. */
    fun effectiveOpening(
        previousSafeHours: Double,
        previousSafeAsOf: String,
        events: List<LtiEvent>
    ): Double {
        // An opening of zero or less never counts, even when no LTI has been recorded.
        if (previousSafeHours <= 0.0) return 0.0
        val latestLti = latestLti(events) ?: return previousSafeHours
        // An opening with a blank as-of date cannot be placed before or after any LTI, so it is
        // dropped once an LTI exists. Because the check is strict, an LTI on the as-of date itself
        // keeps the opening.
        return if (previousSafeAsOf.isEmpty() || latestLti.date > previousSafeAsOf) {
            0.0
        } else {
            previousSafeHours
        }
    }

    /** Cumulative safe man-hours:
     *  the opening (when still valid) + manpower entries
     *  dated after the last LTI.
     *  When events exist, an opening dated before the most recent formal LTI
     *  is inert. */
    fun cumulativeSafe(
        previousSafeHours: Double,
        previousSafeAsOf: String,
        entries: List<ManpowerEntry>,
        events: List<LtiEvent>
    ): Double = effectiveOpening(previousSafeHours, previousSafeAsOf, events) +
        safe(entries, events)

    /** Project-aware overload; delegates to the explicit two-field version. */
    fun cumulativeSafe(p: Project, entries: List<ManpowerEntry>, events: List<LtiEvent>): Double =
        cumulativeSafe(p.previousSafeHours, p.openingAsOf(), entries, events)

    /**
     * Approximate safe-day count. Counts the auto-derived (source = AUTO)
     * entries dated after the most recent formal LTI **that are also dated on
     * or after the opening's as-of date** (when an opening is set).
     *
     * Manual baseline/partial rows are excluded.
     */
    fun estimatedDays(p: Project, entries: List<ManpowerEntry>, events: List<LtiEvent>): Int {
        val lastLti = latestLti(events)?.date.orEmpty()
        // The as-of cut-off applies only when the opening carries positive hours.
        val openingAsOf = if (p.previousSafeHours > 0) p.openingAsOf() else ""
        return entries.count {
            ManhoursAuto.normalise(it.source) == "AUTO" &&
                it.date > lastLti &&
                (openingAsOf.isEmpty() || it.date >= openingAsOf)
        }
    }

    /** Total man-hours plus the opening hours (negative openings count as 0). */
    fun totalWithOpening(previousSafeHours: Double, entries: List<ManpowerEntry>): Double =
        previousSafeHours.coerceAtLeast(0.0) + total(entries)

    /** Total man-hours including the project's imported opening. */
    fun totalWithOpening(p: Project, entries: List<ManpowerEntry>): Double =
        totalWithOpening(p.previousSafeHours, entries)

    /** Days elapsed since the last LTI date. Null when no LTI has been
     *  recorded yet or a date cannot be parsed. */
    fun daysSinceLti(events: List<LtiEvent>, today: String): Int? {
        val last = latestLti(events) ?: return null
        // A today earlier than the LTI date gives a negative count. Either date failing to parse
        // gives null.
        return try {
            ChronoUnit.DAYS
                .between(LocalDate.parse(last.date), LocalDate.parse(today))
                .toInt()
        } catch (_: Throwable) {
            null
        }
    }

    /** The manpower entry logged on a specific date, or null when the row
     *  isn't logged. */
    fun entryOn(entries: List<ManpowerEntry>, date: String): ManpowerEntry? =
        entries.firstOrNull { it.date == date }

    /**
     * When dates are duplicated, the first matching entry wins. A missing row gives null here but
     * 0.0 from manhoursOn.
     */
    fun manpowerOn(entries: List<ManpowerEntry>, date: String): Int? =
        entryOn(entries, date)?.headcount

    fun manhoursOn(entries: List<ManpowerEntry>, date: String): Double =
        entryOn(entries, date)?.manhours ?: 0.0

    /** Compact display formatter — 1 dp when fractional, otherwise whole
     *  number; both with thousands separators. */
    fun fmt(v: Double): String {
        // The value is treated as whole within 0.0001, so 1234.00003 prints as "1,234" and 1234.56
        // prints as "1,234.6".
        val rounded = Math.round(v)
        return if (kotlin.math.abs(v - rounded) < 0.0001) {
            "%,d".format(Locale.US, rounded)
        } else "%,.1f".format(Locale.US, v)
    }
}
