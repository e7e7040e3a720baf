/*
 * Works out the report periods (Saturday-to-Friday weeks and calendar months), their English
 * labels, and the headline figures for one project over a period. compute narrows observations,
 * manpower entries and LTI events to the period, or to everything up to its end, by comparing date
 * strings. It hands those lists to Manhours for the cumulative figures and returns a PeriodStats.
 */
package com.ralterel.app

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Period-statistics domain logic: the weekly and monthly report periods and
 *  the headline figures computed for a period. */
object StatsLogic {

    private val DAY_FMT = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.ENGLISH)
    private val MONTH_FMT = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)

    /** The Saturday-to-Friday week containing [today]. */
    fun weekPeriod(today: LocalDate): Pair<LocalDate, LocalDate> {
        // Steps back to the most recent Saturday (value 6). Friday is 5, giving (5-6+7)%7 = 6 days
        // back; Sunday is 7, giving 1; Saturday itself gives 0.
        val start = today.minusDays(((today.dayOfWeek.value - 6 + 7) % 7).toLong()) // Mon=1 .. Sun=7
        return start to start.plusDays(6)
    }

    /** The calendar month containing [today]. */
    fun monthPeriod(today: LocalDate): Pair<LocalDate, LocalDate> {
        val ym = YearMonth.from(today)
        return ym.atDay(1) to ym.atEndOfMonth()
    }

    /** e.g. "Saturday 4 July 2026 to Friday 10 July 2026". */
    fun weekLabel(start: LocalDate, end: LocalDate): String =
        "${DAY_FMT.format(start)} to ${DAY_FMT.format(end)}"

    fun monthLabel(start: LocalDate): String = MONTH_FMT.format(start)

    fun compute(
        project: Project,
        observations: List<Observation>,
        manpower: List<ManpowerEntry>,
        ltiEvents: List<LtiEvent>,
        start: LocalDate,
        end: LocalDate,
    ): PeriodStats {
        val s = start.toString()
        val e = end.toString()
        // Both bounds are inclusive. Plain string comparison orders dates correctly only because
        // LocalDate.toString gives yyyy-MM-dd, so every stored date string must use that same
        // format.
        fun inPeriod(d: String) = d >= s && d <= e

        // Observations raised / closed in period.
        val periodObs = observations.filter { inPeriod(Dates.dayOf(it.createdAt)) }
        val periodClosed = observations.filter {
            // A closed observation with no closedDate counts as closed on the day it was raised.
            it.status == "Closed" && inPeriod(it.closedDate ?: Dates.dayOf(it.createdAt))
        }
        fun tags(list: List<Observation>) = Pair(
            list.count { it.reportTag == "SCORECARD" },
            list.count { it.reportTag == "LEADERSHIP" },
        )
        val (sc, ld) = tags(periodObs)
        val (scC, ldC) = tags(periodClosed)

        // Manpower / manhours.
        val sortedEntries = manpower.filter { inPeriod(it.date) }.sortedBy { it.date }
        // Unlike sortedEntries, this has no lower bound, so cumulative figures cover all history
        // up to the period end.
        val priorEntries = manpower.filter { it.date <= e }                        // manhours to the period end
        val myEvents = ltiEvents.filter { it.date.isNotEmpty() && it.date <= e }   // LTIs up to the period end
        val latestLti = Manhours.latestLti(myEvents)
        // An LTI on a day inside the period drops that day's entries too, because the test is
        // strictly after; an LTI before the period leaves every in-period entry counted.
        val sinceLti = sortedEntries.filter { latestLti == null || it.date > latestLti.date } // in-period manhours only
        // sortedBy is stable, so among entries sharing the last date, the one listed last gives
        // the latest headcount.
        val latest = sortedEntries.lastOrNull()

        // LTI events within the period (display).
        val periodLti = ltiEvents.filter { it.date.isNotEmpty() && inPeriod(it.date) }.sortedBy { it.date }

        // The month label is used only when the range is exactly a whole month, e.g. 2026-07-01 to
        // 2026-07-31 gives "July 2026"; any other range gets the week label.
        return PeriodStats(
            projectName = project.name,
            periodLine = if (start.dayOfMonth == 1 && end == YearMonth.from(start).atEndOfMonth()) monthLabel(start)
                else weekLabel(start, end),
            start = s,
            end = e,
            manpowerLatest = latest?.headcount ?: 0,
            manpowerPeak = sortedEntries.maxOfOrNull { it.headcount } ?: 0,
            hasManpower = sortedEntries.isNotEmpty(),
            manhoursInPeriod = Manhours.total(sortedEntries),
            safeManhoursInPeriod = sinceLti.sumOf { it.manhours },
            cumulativeSafe = Manhours.cumulativeSafe(project, priorEntries, myEvents),
            estimatedDaysInCumulative = Manhours.estimatedDays(project, priorEntries, myEvents),
            opened = periodObs.size, openedScorecard = sc, openedLeadership = ld,
            closed = periodClosed.size, closedScorecard = scC, closedLeadership = ldC,
            stillOpenFromPeriod = periodObs.count { it.status == "Open" },
            ltiInPeriod = periodLti,
        )
    }
}
