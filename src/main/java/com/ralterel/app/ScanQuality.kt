package com.ralterel.app

/**
 * Capture-quality tier chosen in the [ScanActivity] capture-quality picker.
 */
object ScanQuality {
    /**
     * These strings are what gets saved in prefs. Renaming one makes saved values read as HIGH
     * through normalize.
     */
    const val LOW = "low"
    const val HIGH = "high"
    const val SUPER = "super"

    /** The tiers in picker order. */
    val ALL: List<String> = listOf(LOW, HIGH, SUPER)

    /** Unknown / unset tiers read as [HIGH]. */
    fun normalize(raw: String?): String = if (raw != null && raw in ALL) raw else HIGH

    /** String resource id for a tier's picker label. */
    fun labelRes(tier: String): Int = when (normalize(tier)) {
        LOW -> R.string.scan_quality_low
        SUPER -> R.string.scan_quality_super
        else -> R.string.scan_quality_high
    }

    /**
     * Target (maxDim, jpegQuality) encoding for a tier: the max long edge in
     * px and the JPEG compress quality.
     */
    fun encoding(tier: String): Pair<Int, Int> = when (normalize(tier)) {
        // Example: LOW targets a 1200 px long edge at JPEG quality 70. An unknown tier falls to
        // the else branch, giving 2400 and 88.
        LOW -> 1200 to 70
        SUPER -> 4000 to 95
        else -> 2400 to 88
    }
}
