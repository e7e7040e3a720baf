package com.ralterel.app

/**
 * Entries listed in the knowledge corner, in display order.
 */
object KnowledgeCorner {
    const val STANDARDS = "standards"
    const val GUIDE = "scaffold_guide"

    /**
     * List order is display order; the corner's adapter and click handler index this list by
     * position.
     */
    val ENTRIES = listOf(STANDARDS, GUIDE)
}
