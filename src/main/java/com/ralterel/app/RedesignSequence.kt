package com.ralterel.app

/**
 * The kept and removed document slots of the redesign, held in one place
 * so every reader sees the same sets.
 */
object RedesignSequence {

    /**
     * nameOf matches on id only and returns the first hit, so ids must stay unique within KEPT; a
     * later slot reusing an id would never be found. The name is only what nameOf hands back.
     */
    data class Slot(val id: String, val name: String)

    /** The kept slots, in order. */
    val KEPT: List<Slot> = listOf(
        Slot("WEEKLY_HSE", "HSE (Observation) Report"),
        Slot("REGISTER", "Weekly HSE Report (Walkthrough / Leadership Tour)"),
        Slot("DRILL", "Emergency Drill"),
        Slot("CAMPAIGN", "H&S Campaign"),
        Slot("FRM0010", "Initial Incident Notification"),
        Slot("FRM0011", "Incident Investigation Report"),
        Slot("GOODPRACTICE", "Weekly Good Practice"),
        Slot("PRESENTATIONS", "Presentation"),
        Slot("MONTHLY_PLANNER", "Monthly Planner"),
        Slot("WARNING", "Warning letter")
    )

    /** The removed ids. */
    val REMOVED_IDS: List<String> = listOf(
        "MONTHLY_STATS",
        "FRM0005"
    )

    /** The removed names. */
    val REMOVED_NAMES: List<String> = listOf(
        "Monthly H&S Statistical Report",
        "H&S Observation Report",
        "HSE Plan"
    )

    /** The kept ids, in order. */
    fun keptIds(): List<String> = KEPT.map { it.id }

    /** The name of a kept id; null for others. */
    fun nameOf(id: String): String? = KEPT.firstOrNull { it.id == id }?.name
}
