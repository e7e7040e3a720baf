package com.ralterel.app

/**
 * Recurrence presets for a [PlanItem].
 */
object PlanRepeat {

    /**
     * Presets are plain strings, and ALL below lists every one of them.
     */
    const val NONE = "none"
    const val WEEKLY = "weekly"
    const val MONTHLY = "monthly"
    const val YEARLY = "yearly"

    /** All presets, in fixed order. */
    val ALL: List<String> = listOf(NONE, WEEKLY, MONTHLY, YEARLY)
}
