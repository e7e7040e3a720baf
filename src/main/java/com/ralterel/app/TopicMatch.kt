package com.ralterel.app

/**
 * Offline auto-link of an observation to a specific planned topic, by keyword
 * overlap between the observation's element and the topic's own wording.
 */
object TopicMatch {

    // Words that name the activity / hazard for one element. A planned item
    // containing any of them (after normalising - see CategoryMatch) talks
    // about the same work. An element can carry more than one synonym
    // ("Manual/Material Handling" includes both phrasings); each one found
    // adds to the score, and one hit is enough to be confident.
    private val TOPICS: Map<String, List<String>> = mapOf(
        "Personal Protective Equipment" to listOf("ppe", "protective equipment", "wearing correct"),
        "Fall Protection" to listOf("fall protection", "fall from height", "harness", "life crucial operation", "work at height"),
        "Hand and Portable Power Tools" to listOf("power tool", "grinder", "hand tool"),
        "Scaffolds" to listOf("scaffold", "walking", "working surface", "platform"),
        "Housekeeping" to listOf("housekeeping"),
        "Fire Prevention and Protection" to listOf("fire", "extinguisher"),
        "Falling Object Protection" to listOf("falling object", "dropped object", "toe board"),
        "Pre-Task Planning (JSA/STA)" to listOf("jsa", "sta", "pre-task", "risk assessment"),
        "Barricades/Signage" to listOf("barricade", "signage", "sign"),
        "Manual/Material Handling" to listOf("manual handling", "material handling"),
        "Rigging Safety" to listOf("rigging", "sling"),
        "Crane Safety" to listOf("crane", "lifting operation"),
        "Heavy Equipment & Vehicle Safe Operations/Certifications" to listOf("vehicle", "pedestrian separation", "traffic"),
        "Construction Site Traffic Management" to listOf("traffic", "pedestrian", "vehicle"),
        "Excavation, Trenching and Shoring" to listOf("excavation", "trench"),
        "Aerial Lifts/Elevating Work Platforms/Suspended Work Basket" to listOf("aerial lift", "work basket", "elevating", "orientation"),
        "Material Loading/Unloading" to listOf("loading", "unloading", "delivery"),
        "Confined Space Entry" to listOf("confined space"),
        "Welfare Provisions (Sanitary Eating Areas/Drinking Water/Mosque)" to listOf("welfare", "drinking water", "toilet", "break area", "rest area"),
        "Electrical Safety" to listOf("electrical", "electric", "cable"),
        "Hot Work (Welding, Cutting, Burning)/Compressed Gas Cylinders" to listOf("hot work", "welding", "gas cylinder"),
        "Hazard Communication/Hazardous Chemicals Management" to listOf("chemical", "hazard communication"),
        "Emergency Preparedness" to listOf("emergency", "evacuation", "first aid"),
        "Portable Ladders" to listOf("ladder"),
        "Earthwork, Concrete, Rebar and Masonry" to listOf("earthwork", "concrete", "rebar", "masonry"),
        "Human-Machine Interface Safety" to listOf("machine interface"),
        "Shop Equipment/Machine Guarding" to listOf("machine guarding", "guard"),
        "Tool & Equipment Inspections (Color Code)" to listOf("colour code", "color code", "equipment inspection"),
        "Hazardous Energy Control" to listOf("energy control", "lockout", "isolation"),
        "Marine Operations" to listOf("marine", "vessel", "boat", "diving"),
        "Steel Erection" to listOf("steel erection")
    )

    /** Higher = better match. Only confident matches (>= 3) are auto-linked. */
    fun score(observation: Observation, itemText: String): Int {
        // Normalised once here; each keyword gets the same normalising below, so case or
        // punctuation differences on either side don't stop a match.
        val item = CategoryMatch.normaliseText(itemText)
        var s = 0
        // An element missing from TOPICS gets no keyword points, so its score comes only from
        // shared words.
        for (kw in TOPICS[observation.element] ?: emptyList()) {
            // Each keyword found adds 3, so a single hit reaches the auto-link threshold. For
            // example, "Fall Protection" against "Harness check at work at height" scores 6 from
            // keywords alone, before any shared words.
            if (item.contains(CategoryMatch.normaliseText(kw))) s += 3
        }
        // Tie-breaker: one point per distinctive word shared by the two texts.
        val itemWords = CategoryMatch.tokens(itemText)
        val obsWords = CategoryMatch.tokens(observation.observationText)
        // intersect returns a Set, so a word repeated in either text counts once. Three shared
        // words reach the threshold even with no keyword hit.
        s += itemWords.intersect(obsWords).size
        return s
    }

    /** Best-matching topic button text, or null when nothing is confident. */
    fun bestItem(observation: Observation, items: List<String>): String? {
        var best: String? = null
        // Starting at 0 means an item scoring 0 is never picked. An empty list returns null.
        var bestScore = 0
        for (item in items) {
            val score = score(observation, item)
            // Strict > keeps the earliest item when two items tie.
            if (score > bestScore) {
                bestScore = score
                best = item
            }
        }
        // A best score of 1 or 2 comes only from shared words and is not treated as confident.
        return if (bestScore >= 3) best else null
    }
}
