package com.ralterel.app

object HouseRoutes {
    /**
     * Sealed, so a when over Dest can cover every case without an else branch.
     */
    sealed class Dest {
        data class Hub(val hubId: String) : Dest()
        data class Section(val formatId: String) : Dest()
        object HouseHub : Dest()
        object CvBuilder : Dest()
        object Standards : Dest()
        object Presentations : Dest()
    }

    /** Dashboard tile id → where it leads. */
    val TILE_DEST: Map<String, Dest> = mapOf(
        "INSPECTIONS"   to Dest.Section("FRM0005"),
        "INCIDENTS"     to Dest.Hub(HUB_INCIDENTS),
        "DRILLS"        to Dest.Section("DRILL"),
        "CAMPAIGNS"     to Dest.Hub(HUB_CAMPAIGNS),
        "DOCUMENTS"     to Dest.HouseHub,
        "STANDARDS"     to Dest.Standards,
        "PRESENTATIONS" to Dest.Presentations
    )

    /**
     * Being const, these are inlined at compile time, so TILE_DEST and HUBS can use them even
     * though they are declared further down.
     */
    const val HUB_INCIDENTS = "INCIDENTS"
    const val HUB_CAMPAIGNS = "CAMPAIGNS"

    /** Hub id → the formats it groups. */
    val HUBS: Map<String, List<String>> = mapOf(
        HUB_INCIDENTS to listOf("FRM0010", "FRM0011", "WITNESS"),
        HUB_CAMPAIGNS to listOf("CAMPAIGN", "GOODPRACTICE")
    )

    /** Format ids for the menu: all formats except WITNESS, DAR, EVAL and HOUSEKEEPING. */
    val MENU_FORMAT_IDS: List<String> = HouseFormats.ALL.map { it.id }
        .filter { it !in setOf("WITNESS", "DAR", "EVAL", "HOUSEKEEPING") }

    /** Dest for the menu entries. */
    val MENU_STANDARDS: Dest = Dest.Standards
    val MENU_PRESENTATIONS: Dest = Dest.Presentations
    val MENU_CV: Dest = Dest.CvBuilder
}
