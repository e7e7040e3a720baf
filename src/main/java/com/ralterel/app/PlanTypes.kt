package com.ralterel.app

/**
 * The month-plan activity-type keys and the emoji shown for each.
 */
object PlanTypes {
    /**
     * These strings are stored keys. A stored key no longer listed here shows the OTHER emoji.
     */
    const val TRAINING = "training"
    const val DRILL = "drill"
    const val INSPECTION = "inspection"
    const val MEETING = "meeting"
    const val REPORT_PREPARE = "report_prepare"
    const val REPORT_SUBMIT = "report_submit"
    const val WALKTHROUGH = "walkthrough"
    const val AUDIT = "audit"
    /**
     * OTHER must stay in ALL, because emoji uses first to find it as the fallback and would throw
     * without it.
     */
    const val OTHER = "other"

    /** key → emoji, in display order. */
    val ALL: List<Pair<String, String>> = listOf(
        TRAINING to "🎓",
        DRILL to "🚨",
        INSPECTION to "🔍",
        MEETING to "🤝",
        REPORT_PREPARE to "📝",
        REPORT_SUBMIT to "📤",
        WALKTHROUGH to "🚶",
        AUDIT to "📋",
        OTHER to "📌",
    )

    /** The emoji for a stored key (the "other" emoji for unknown keys). */
    fun emoji(key: String): String =
        (ALL.firstOrNull { it.first == key } ?: ALL.first { it.first == OTHER }).second
}
