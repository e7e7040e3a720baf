/*
 * Holds a fixed, ordered list of excavation check items, each with a short id and a label, and
 * finds an item by its id.
 */
package com.ralterel.app

/**
 * Excavation / trench pre-entry checklist: the 6 safety conditions to check.
 */
object ExcavationChecklist {

    val ITEMS = listOf(
        CheckItem("support", "Shoring / shuttering / benching / shield"),
        CheckItem("access", "Safe access & egress (ladder / ramp)"),
        CheckItem("spoil", "Spoil kept back from the edge"),
        CheckItem("barricades", "Barricades around the excavation"),
        CheckItem("edge", "Edge protection / plant stop blocks"),
        CheckItem("edges-clear", "Edges clear of loose material & tools")
    )

    /**
     * Matching is exact and case-sensitive, so "Support" returns null.
     */
    fun byId(id: String): CheckItem? = ITEMS.firstOrNull { it.id == id }
}
