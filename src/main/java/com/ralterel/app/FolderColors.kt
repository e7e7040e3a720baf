package com.ralterel.app

/**
 * The folder and button colours the long-press picker offers, in [CircleUi.COLOR_NAMES] order,
 * and the default colour a key gets before the user picks one.
 */
object FolderColors {

    /** Safety green, deep blue, purple, teal, burnt orange, slate, violet, green, blue, orchid. */
    val PALETTE: List<Int> = listOf(
        0xFF2E7D32, 0xFF1E3A8A, 0xFF6B21A8, 0xFF0F766E, 0xFFC2410C,
        0xFF475569, 0xFF7C3AED, 0xFF15803D, 0xFF1D4ED8, 0xFFA21CAF,
    ).map { it.toInt() }

    /** A stable default for [key]: the same key always gets the same palette colour. */
    fun colorFor(key: String): Int = PALETTE[Math.floorMod(key.hashCode(), PALETTE.size)]
}
