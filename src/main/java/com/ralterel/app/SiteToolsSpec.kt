package com.ralterel.app

/**
 * Order of the Tools & meters menu rows (used by SiteToolsActivity) and the
 * glyph shown for each row.
 */
object SiteToolsSpec {
    /**
     * This list sets the display order. Keys must match the branches in SiteToolsActivity and
     * signFor; any other key gets fallback texts and the "•" glyph.
     */
    val ENTRIES: List<String> = listOf(
        "wind", "lux", "height", "depth", "check", "lifting",
        "noise", "slogans", "tools"
    )

    /** Stable glyph per tool row. */
    fun signFor(id: String): String = when (id) {
        "height" -> "📐"
        "depth" -> "⛏"
        "check" -> "✔"
        "wind" -> "🌬"
        "lux" -> "💡"
        "noise" -> "🔊"
        "lifting" -> "🏗"
        "tools" -> "🏷"
        "slogans" -> "📣"
        else -> "•"
    }
}
