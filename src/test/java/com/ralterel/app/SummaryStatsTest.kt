/*
 * Checks the weekly observation summary for one project. StatsLogic.weekPeriod picks the
 * Saturday-to-Friday week around a given day. StatsLogic.compute then counts, within that week,
 * the observations opened and closed by report tag, the manhours, the hours since the last
 * lost-time injury, the manpower and the injuries.
 */
package com.ralterel.app

import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test

/** The figures of the HSE (Observation) summary report over its Saturday-to-Friday week. */
class SummaryStatsTest {

    /**
     * Noon in the system zone keeps each instant on the named local day, whatever the zone's
     * offset.
     */
    private fun at(day: String) = LocalDate.parse(day).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test fun weekFiguresCountTheWeekAndResetSafeHoursAtTheInjury() {
        val p = Project(name = "North Yard")
        // A Wednesday gives the Saturday before it and the Friday after it.
        val (start, end) = StatsLogic.weekPeriod(LocalDate.parse("2026-07-08"))
        assertEquals(LocalDate.parse("2026-07-04") to LocalDate.parse("2026-07-10"), start to end)
        val obs = listOf(
            Observation(projectId = p.id, createdAt = at("2026-07-05"), reportTag = "SCORECARD"),
            Observation(projectId = p.id, createdAt = at("2026-07-06"), reportTag = "LEADERSHIP", status = "Closed", closedDate = "2026-07-08"),
            Observation(projectId = p.id, createdAt = at("2026-06-30"), reportTag = "SCORECARD", status = "Closed", closedDate = "2026-07-09"),
        )
        val manpower = listOf(
            ManpowerEntry(projectId = p.id, date = "2026-07-03", headcount = 9, hoursPerDay = 8.0),
            ManpowerEntry(projectId = p.id, date = "2026-07-05", headcount = 10, hoursPerDay = 8.0),
            ManpowerEntry(projectId = p.id, date = "2026-07-07", headcount = 12, hoursPerDay = 8.0),
            ManpowerEntry(projectId = p.id, date = "2026-07-08", headcount = 12, hoursPerDay = 10.0),
        )
        val lti = listOf(LtiEvent(projectId = p.id, date = "2026-07-07", note = "Hand injury"))
        val s = StatsLogic.compute(p, obs, manpower, lti, start, end)

        assertEquals("2026-07-04" to "2026-07-10", s.start to s.end)
        assertEquals(StatsLogic.weekLabel(start, end), s.periodLine)
        // Only the two observations created inside the week are opened in it, one for each tag.
        assertEquals(listOf(2, 1, 1), listOf(s.opened, s.openedScorecard, s.openedLeadership))
        // The observation created before the week still counts as closed, because its closing date
        // falls inside the week.
        assertEquals(listOf(2, 1, 1), listOf(s.closed, s.closedScorecard, s.closedLeadership))
        assertEquals(1, s.stillOpenFromPeriod)
        // Only the entries inside the week count: 10×8 + 12×8 + 12×10 = 296. The 9-person entry
        // from the day before the week is left out.
        assertEquals(296.0, s.manhoursInPeriod, 0.001)
        // Only the hours after the injury day are safe.
        assertEquals(120.0, s.safeManhoursInPeriod, 0.001)
        // The pre-week hours also come before the injury, so the running total restarts and holds
        // only the last day's 120.
        assertEquals(120.0, s.cumulativeSafe, 0.001)
        // Latest is the most recent entry's headcount, and peak is the highest one: 12 against 10
        // and 9.
        assertEquals(12 to 12, s.manpowerLatest to s.manpowerPeak)
        assertEquals(listOf("2026-07-07"), s.ltiInPeriod.map { it.date })
    }
}
