package com.ralterel.app

/**
 * The branded output types available from the Reports screen, and where each
 * one's per-row buttons route.
 */
object ReportCatalog {

    /**
     * Ids are the keys entry() looks up. An id need not equal its route's format id:
     * ID_MONTHLY_PLANNER opens house format "MONTHLY".
     */
    const val ID_WEEKLY_HSE = "WEEKLY_HSE"
    const val ID_REGISTER = "REGISTER"
    const val ID_PRESENTATIONS = "PRESENTATIONS"
    const val ID_MONTHLY_PLANNER = "MONTHLY_PLANNER"
    const val ID_MONTHLY_STATS = "MONTHLY_STATS"

    /** Where a report type's per-row buttons route. */
    sealed class Route {
        /** A summary folder of the given type. */
        data class Summary(val folderType: String) : Route()
        /** The Weekly HSE Report register. */
        object Register : Route()
        /** A house document format, identified by its format id. */
        data class House(val formatId: String) : Route()
        /** The Presentations browser. */
        object Presentations : Route()
    }

    /**
     * id keys the lookup, name is the label shown, and route decides where the row's buttons go.
     */
    data class Entry(val id: String, val name: String, val route: Route)

    /** The full set, in display order. */
    val ENTRIES: List<Entry> = listOf(
        Entry(ID_WEEKLY_HSE, "HSE (Observation) Report", Route.Summary("WEEKLY_HSE")),
        Entry(ID_REGISTER, "Weekly HSE Report (Walkthrough / Leadership Tour)",
            Route.Register),
        Entry("DRILL", "Emergency Drill", Route.House("DRILL")),
        Entry("CAMPAIGN", "H&S Campaign", Route.House("CAMPAIGN")),
        Entry("FRM0010", "Initial Incident Notification", Route.House("FRM0010")),
        Entry("FRM0011", "Incident Investigation Report", Route.House("FRM0011")),
        Entry("GOODPRACTICE", "Weekly Good Practice", Route.House("GOODPRACTICE")),
        Entry(ID_PRESENTATIONS, "Presentation", Route.Presentations),
        Entry(ID_MONTHLY_PLANNER, "Monthly Planner", Route.House("MONTHLY")),
        Entry("WARNING", "Warning letter", Route.House("WARNING"))
    )

    /**
     * Returns the first entry with this id, or null if none matches. A later entry reusing an id
     * could never be found.
     */
    fun entry(id: String): Entry? = ENTRIES.firstOrNull { it.id == id }

    /** The id whose Summary route opens [reportType], or "" if none does. */
    fun idForSummary(reportType: String): String =
        ENTRIES.firstOrNull { (it.route as? Route.Summary)?.folderType == reportType }?.id
            ?: ""

    /** Every house format id these entries open. */
    fun houseFormatIds(): List<String> =
        ENTRIES.mapNotNull { (it.route as? Route.House)?.formatId }
}
