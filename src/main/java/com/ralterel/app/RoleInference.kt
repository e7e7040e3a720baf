/*
 * Maps hazard text and a checklist element name to a worker role. Keyword checks on the lowercased
 * text decide first, then an exact lookup of the element, then a default. No state is kept between
 * calls.
 */
package com.ralterel.app

/** Infers a worker role from hazard text and the checklist element. */
object RoleInference {

    /**
     * Element names must match exactly, including case and punctuation. Several elements share
     * Safety Officer or Activity In-charge.
     */
    private val BY_ELEMENT = mapOf(
        "Scaffolds" to "Scaffolder",
        "Rigging Safety" to "Rigger",
        "Crane Safety" to "Crane Operator",
        "Heavy Equipment & Vehicle Safe Operations/Certifications" to "Equipment Operator",
        "Electrical Safety" to "Electrician",
        "Hot Work (Welding, Cutting, Burning)/Compressed Gas Cylinders" to "Welder",
        "Earthwork, Concrete, Rebar and Masonry" to "Construction Person",
        "Excavation, Trenching and Shoring" to "Excavation Supervisor",
        "Emergency Preparedness" to "Safety Officer",
        "Fire Prevention and Protection" to "Safety Officer",
        "Hazard Communication/Hazardous Chemicals Management" to "Safety Officer",
        "Pre-Task Planning (JSA/STA)" to "Safety Officer",
        "Housekeeping" to "Housekeeping Supervisor",
        "Fall Protection" to "Activity In-charge",
        "Portable Ladders" to "Activity In-charge",
        "Aerial Lifts/Elevating Work Platforms/Suspended Work Basket" to "Activity In-charge",
        "Manual/Material Handling" to "Activity In-charge",
        "Material Loading/Unloading" to "Activity In-charge",
    )

    /** Keywords in [text] take precedence; otherwise the role mapped to [element] is used,
     *  falling back to "Activity In-charge". */
    fun infer(element: String, text: String): String {
        // Lowercasing makes the keyword checks case-insensitive, while the element lookup stays
        // case-sensitive.
        val t = text.lowercase()
        // Branches are tried in order, so the first keyword found wins. Text mentioning both crane
        // and welding gives Crane Operator. Lifting alone gives Lifting Supervisor, a role that no
        // element maps to.
        return when {
            "scaffold" in t -> "Scaffolder"
            "rigging" in t || "rigger" in t -> "Rigger"
            "crane" in t -> "Crane Operator"
            "weld" in t || "hot work" in t -> "Welder"
            "electric" in t -> "Electrician"
            "excavat" in t -> "Excavation Supervisor"
            "lifting" in t -> "Lifting Supervisor"
            "housekeep" in t -> "Housekeeping Supervisor"
            else -> BY_ELEMENT[element] ?: "Activity In-charge"
        }
    }
}
