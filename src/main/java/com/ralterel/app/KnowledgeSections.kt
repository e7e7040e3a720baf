/*
 * Holds the four section ids and tests whether a string is one of them.
 */
package com.ralterel.app

// The four knowledge-base sections.
object KnowledgeSections {
    const val SCAFFOLDING = "scaffolding"
    const val CRANE = "crane"
    const val FIRE = "fire"
    const val CONFINED = "confined"
    val ALL = listOf(SCAFFOLDING, CRANE, FIRE, CONFINED)
    /**
     * A null or unlisted id returns false.
     */
    fun isSection(id: String?) = id in ALL
}
