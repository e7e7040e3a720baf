/*
 * Maps a section key to a fixed, ordered list of reference suggestions that is rebuilt on each
 * call. The only keys are "scaffolding", "confined", "fire" and "crane". Any other key, including
 * a different letter case, falls to the else branch and yields an empty list instead of null, so
 * callers can iterate without checks. Each suggestion points either to a direct link or to a
 * search phrase, and the caller decides which action to take based on which field is non-null.
 */
package com.ralterel.app

/**
 * Curated reference texts per section. Each section can carry several suggestions.
 */
object KnowledgeSuggestions {

    /**
     * Every entry that forSection builds sets exactly one of query or url and passes null for the
     * other. Because url defaults to null, a three-argument call produces a query-only suggestion.
     * Being a data class, two suggestions with identical fields compare equal.
     */
    data class Suggestion(val title: String, val byline: String, val query: String?, val url: String? = null)

    /** Suggested texts for [section]. Returns [] for unknown sections. */
    fun forSection(section: String): List<Suggestion> = when (section) {
        "scaffolding" -> listOf(
            Suggestion("OSHA Scaffolding eTool & Standard (1926 Subpart L)", "US Department of Labor — official guidance", null, "https://www.osha.gov/scaffolding"),
            Suggestion("Scaffold Safety Handbook", "Saudi Aramco / industry scaffold handbook tradition", "scaffold safety handbook", null),
            Suggestion("HSE: Scaffold Safety Guidance", "UK HSE — official free guidance", null, "https://www.hse.gov.uk/construction/safetytopics/scaffoldinginfo.htm"),
        )
        "confined" -> listOf(
            Suggestion("OSHA Permit-Required Confined Spaces (1910.146)", "US Department of Labor — official standard + guidance", null, "https://www.osha.gov/confined-spaces"),
            Suggestion("NIOSH Criteria for Confined Spaces", "NIOSH — public research publication", "niosh confined spaces criteria document", null),
            Suggestion("HSE: Safe Work in Confined Spaces", "UK HSE — approved code of practice", null, "https://www.hse.gov.uk/confinedspace/"),
        )
        "fire" -> listOf(
            Suggestion("OSHA Fire Safety Standards & Guidance", "US Department of Labor — official guidance", null, "https://www.osha.gov/fire-safety"),
            Suggestion("Fire Watch / Hot Work guidance — NFPA 51B overview", "Hot-work permits, fire watch duties", "hot work fire watch safety manual", null),
            Suggestion("HSE: Fire Safety in the Workplace", "UK HSE — official free guidance", null, "https://www.hse.gov.uk/fireandexplosion/workplace.htm"),
        )
        "crane" -> listOf(
            Suggestion("Mobile Crane Manual", "Construction Safety Association — the rigger's reference", "mobile crane manual construction safety", null),
            Suggestion("OSHA Cranes & Derricks in Construction (1926 Subpart CC)", "US Department of Labor — official standard + guidance", null, "https://www.osha.gov/cranes-derricks-construction"),
            Suggestion("Rigging Handbook — Crosby Group", "The Crosby Group — public rigging reference", "rigging handbook crosby", null),
            Suggestion("Safe Use of Lifting Equipment — Lifting Operations (LOLER)", "UK HSE — approved code of practice (free PDF)", null, "https://www.hse.gov.uk/work-equipment-machinery/loler.htm"),
        )
        else -> emptyList()
    }
}
