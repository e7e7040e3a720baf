/*
 * Picks one of seven fixed step lists by keyword matching on a free-text drill type and pulls a
 * clock time, as minutes past midnight, out of the drill's date-time text. It then turns each step
 * into a TimelineRow whose time is the start plus a running sum of step delays. autoRows ties
 * these together: stepsFor chooses the list, parseStartMinutes gives the start or null, and
 * fmtTime and fmtDuration format each row. The step lists are never modified, so the same inputs
 * always give the same rows.
 */
package com.ralterel.app

/**
 * Auto-fills the Emergency Drill Record timeline from a fixed step sequence per drill type.
 * The drill date & time is used as the start time.
 */
object DrillSequence {

    // One drill step: the delay (minutes) from the previous row + the step text.
    private data class Step(val delayMin: Int, val activity: String)

    /**
     * Delays add up to 13 minutes, so a 9:00 AM start gives rows at 9:00, 9:01, 9:02, 9:04, 9:06,
     * 9:08, 9:10 and 9:13 AM.
     */
    private val FIRE = listOf(
        Step(0, "Fire reported; alarm raised."),
        Step(1, "Workers stop work immediately and evacuate to the assembly point."),
        Step(1, "Supervisor secures the area and notifies the HSE Officer, First Aider and Emergency Coordinator."),
        Step(2, "Headcount at the assembly point; report given to the Emergency Coordinator."),
        Step(2, "Emergency Coordinator contacts the fire team and gives the fire location."),
        Step(2, "Fire team arrives and brings the fire under control."),
        Step(2, "Handover to the fire team, including the area checked and actions taken."),
        Step(3, "All-clear given at the assembly point. Drill concluded by the Emergency Coordinator.")
    )

    /**
     * Delays add up to 10 minutes, so the last row falls 10 minutes after the start.
     */
    private val MEDICAL = listOf(
        Step(0, "Work starts; injury occurs (simulated)."),
        Step(1, "Workers stop work immediately, raise the alarm and inform the Supervisor."),
        Step(1, "Supervisor arrives, secures the area and notifies the HSE Officer, First Aider and Emergency Coordinator."),
        Step(1, "First Aider reaches the casualty, assesses and treats the injury."),
        Step(1, "Emergency Coordinator contacts ambulance services and gives the location."),
        Step(2, "Ambulance arrives at site and is escorted to the casualty."),
        Step(2, "Medical handover provided to the ambulance crew."),
        Step(2, "Ambulance departs with the casualty. Drill concluded by the Emergency Coordinator.")
    )

    /**
     * Delays add up to 10 minutes from first to last row.
     */
    private val EVACUATION = listOf(
        Step(0, "Alarm raised; evacuation announced."),
        Step(1, "Workers stop work immediately and move to the assembly point by the marked routes."),
        Step(2, "Supervisors sweep their areas and confirm no one is left behind."),
        Step(2, "Headcount at the assembly point; missing persons reported to the Emergency Coordinator."),
        Step(2, "Emergency Coordinator confirms the area is clear with the response team."),
        Step(3, "All-clear given at the assembly point. Drill concluded by the Emergency Coordinator.")
    )

    /**
     * Delays add up to 11 minutes from first to last row.
     */
    private val CHEMICAL = listOf(
        Step(0, "Chemical spill reported; alarm raised."),
        Step(1, "Workers stop work, move upwind and evacuate to the assembly point."),
        Step(1, "Supervisor secures the area and notifies the HSE Officer and Emergency Coordinator."),
        Step(2, "Spill response team arrives with absorbents and PPE."),
        Step(3, "Spill contained and cleaned; waste collected for disposal."),
        Step(2, "Area decontaminated and checked by the HSE Officer."),
        Step(2, "All-clear given at the assembly point. Drill concluded by the Emergency Coordinator.")
    )

    /**
     * Delays add up to 10 minutes from first to last row.
     */
    private val EARTHQUAKE = listOf(
        Step(0, "Tremor felt; drop, cover and hold announced."),
        Step(1, "Workers take cover under sturdy furniture away from glass and falling objects."),
        Step(2, "Shaking stops; workers evacuate to the assembly point by the marked routes."),
        Step(2, "Headcount at the assembly point; injuries reported to the Emergency Coordinator."),
        Step(3, "Building and area checked for damage, gas leaks and fallen objects."),
        Step(2, "All-clear given at the assembly point. Drill concluded by the Emergency Coordinator.")
    )

    /**
     * Delays add up to 9 minutes, giving 9:00, 9:01, 9:02, 9:04, 9:06 and 9:09 AM for a 9:00 AM
     * start.
     */
    private val FLOOD = listOf(
        Step(0, "Water ingress reported; alarm raised."),
        Step(1, "Workers stop work and move to high ground and the assembly point."),
        Step(1, "Supervisor secures the area and notifies the HSE Officer and Emergency Coordinator."),
        Step(2, "Utilities isolated; pumps arranged for the affected area."),
        Step(2, "Headcount at the assembly point; missing persons reported."),
        Step(3, "All-clear given at the assembly point. Drill concluded by the Emergency Coordinator.")
    )

    // Default for the remaining drill types.
    private val GENERIC = listOf(
        Step(0, "Alarm raised; drill starts."),
        Step(1, "Workers stop work immediately and move to the assembly point."),
        Step(2, "Headcount at the assembly point; report given to the Emergency Coordinator."),
        Step(2, "Response team checks the area and reports back."),
        Step(2, "All-clear given at the assembly point. Drill concluded by the Emergency Coordinator.")
    )

    /**
     * The first matching branch wins and matching is by substring, so "Fire and medical drill"
     * gets FIRE, "Chemical spill evacuation" gets EVACUATION, and an empty type gets GENERIC.
     */
    private fun stepsFor(drillType: String): List<Step> {
        val t = drillType.lowercase()
        return when {
            "fire" in t -> FIRE
            "medical" in t || "first aid" in t || "injury" in t || "injured" in t -> MEDICAL
            "evacuation" in t -> EVACUATION
            "chemical" in t || "spill" in t -> CHEMICAL
            "earthquake" in t -> EARTHQUAKE
            "flood" in t -> FLOOD
            else -> GENERIC
        }
    }

    /**
     * Parse the drill start time (minutes past midnight) from the date-time field.
     * Handles "over 1 min — 05/07/2026, 09:00 AM", "…, 2:30 PM", "14:30 — …", or just "10:00".
     * Returns null if no time can be found.
     */
    fun parseStartMinutes(dateTime: String): Int? {
        // Matches a 12-hour time with a colon or dot separator and an optional space and dots
        // around the marker, so "9.30 pm" and "09:00 a.m." both match.
        val clock = Regex("""(\d{1,2})[:.](\d{2})\s*([AP])\.?M\.?""", RegexOption.IGNORE_CASE)
        // The last match is used, so in "over 1 min — 05/07/2026, 09:00 AM" the trailing time is
        // parsed, and the returns inside the block leave the whole function.
        clock.findAll(dateTime).lastOrNull()?.let { m ->
            var h = m.groupValues[1].toIntOrNull() ?: return null
            val min = m.groupValues[2].toIntOrNull() ?: return null
            // An out-of-range 12-hour match such as "13:00 PM" returns null here and does not fall
            // through to the 24-hour pattern below.
            if (h !in 1..12 || min > 59) return null
            // Converts to 24-hour hours: 2:30 PM gives 14 and returns 870, while 12:00 PM stays 12
            // and returns 720.
            if (m.groupValues[3].equals("P", true) && h != 12) h += 12
            // Midnight hour: 12:15 AM becomes 0 and returns 15.
            if (m.groupValues[3].equals("A", true) && h == 12) h = 0
            return h * 60 + min
        }
        // This fallback is reached only when no AM/PM time exists; it accepts only a colon
        // separator, so "14:30 — …" gives 870.
        val h24 = Regex("""(\d{1,2}):(\d{2})""").findAll(dateTime).lastOrNull() ?: return null
        val h = h24.groupValues[1].toIntOrNull() ?: return null
        val min = h24.groupValues[2].toIntOrNull() ?: return null
        // Hours 0 to 23 are accepted, so "24:00" returns null.
        if (h > 23 || min > 59) return null
        return h * 60 + min
    }

    private fun fmtTime(totalMin: Int): String {
        // Wraps into one day, including negative totals; a start of 1438 (11:58 PM) plus 13 gives
        // 1451, which wraps to 11 and formats as "12:11 AM".
        val m = ((totalMin % 1440) + 1440) % 1440
        val h = m / 60; val mm = m % 60
        val ampm = if (h < 12) "AM" else "PM"
        // Hour 0 shows as 12 AM and hour 12 as 12 PM; 870 gives "2:30 PM".
        val h12 = h % 12; val disp = if (h12 == 0) 12 else h12
        return "%d:%02d %s".format(disp, mm, ampm)
    }

    /**
     * Only exactly 1 is singular; 0 would read "0 minutes", but autoRows never formats the first
     * step's delay.
     */
    private fun fmtDuration(min: Int): String = if (min == 1) "1 minute" else "$min minutes"

    /**
     * Build the timeline rows for [drillType], starting at [dateTime]. Each step's Duration
     * is its delay from the previous step; the first step's Duration is left blank.
     * Times are blank when the date-time can't be parsed. Resources are left blank.
     */
    fun autoRows(drillType: String, dateTime: String): List<DrillScenarioFill.TimelineRow> {
        val steps = stepsFor(drillType)
        // A null start blanks every row's time, while activities and later durations are still
        // filled.
        val start = parseStartMinutes(dateTime)
        var cum = 0
        // cum is advanced before the row is built, so row i's time includes its own delay and the
        // first row, with delay 0, sits at the start.
        return steps.mapIndexed { i, s ->
            cum += s.delayMin
            DrillScenarioFill.TimelineRow(
                time = if (start == null) "" else fmtTime(start + cum),
                duration = if (i == 0) "" else fmtDuration(s.delayMin),
                activity = s.activity,
                comment = ""
            )
        }
    }
}
