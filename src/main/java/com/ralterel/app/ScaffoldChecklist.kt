/*
 * Holds a fixed, ordered list of checklist items, each an id with a display label, and finds one
 * item by its id.
 */
package com.ralterel.app

/** The scaffold checklist items, looked up by id. */
object ScaffoldChecklist {
    /**
     * Order is kept as written, and every id here is distinct, so byId has at most one match.
     */
    val ITEMS: List<CheckItem> = listOf(
        CheckItem("standards", "Standards (uprights)"),
        CheckItem("ledgers", "Ledgers"),
        CheckItem("transoms", "Transoms"),
        CheckItem("base", "Base plates / screw jacks"),
        CheckItem("guardrails", "Guardrails"),
        CheckItem("midrails", "Mid-rails"),
        CheckItem("toeboards", "Toe boards"),
        CheckItem("ladder", "Ladder access"),
        CheckItem("ties", "Ties to the structure"),
        CheckItem("bracing", "Bracing"),
        CheckItem("castors", "Castors + locks (mobile towers)"),
        CheckItem("boards", "Platform boards"),
        CheckItem("tag", "Inspection tag (ScaffTag)")
    )

    /**
     * Linear, case-sensitive search that returns null for an unknown id.
     */
    fun byId(id: String): CheckItem? = ITEMS.find { it.id == id }
}
