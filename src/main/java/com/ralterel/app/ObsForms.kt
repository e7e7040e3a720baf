package com.ralterel.app

/**
 * The observation form catalog. normalize() maps anything unknown (or null) to SCORECARD.
 */
object ObsForms {
    val ALL = listOf("SCORECARD", "SAFETY_OBS", "LEADERSHIP")

    /**
     * Null is never in ALL, so raw!! runs only on a listed name. Any other value, including a
     * different letter case, becomes SCORECARD.
     */
    fun normalize(raw: String?): String = if (raw in ALL) raw!! else "SCORECARD"

    fun labelRes(form: String): Int = when (normalize(form)) {
        "SAFETY_OBS" -> R.string.tag_safety_obs
        "LEADERSHIP" -> R.string.tag_leadership
        else -> R.string.tag_scorecard
    }

    /** Badge color per form. */
    fun badgeColor(form: String): Int = when (normalize(form)) {
        "SAFETY_OBS" -> 0xFF00695C.toInt()
        "LEADERSHIP" -> 0xFF6A1B9A.toInt()
        else -> 0xFF0D47A1.toInt()
    }

    /** The system folder key of a form: its normalized form name. */
    fun systemFolder(form: String): String = normalize(form)
}
