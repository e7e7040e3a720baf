package com.ralterel.app

object CvCompress {
    /** Size tiers, best quality first. */
    enum class Tier(val photoMaxDim: Int, val jpegQuality: Int, val pdfPhotoScale: Float, val suffix: String) {
        STANDARD(1200, 88, 1.00f, ""),
        /**
         * SMALL and SMALLEST share the "-small" suffix, so file names do not tell them apart.
         */
        SMALL(640, 72, 0.75f, "-small"),
        SMALLEST(400, 56, 0.55f, "-small")
    }

    /** Display size for a byte count. */
    fun sizeLabel(bytes: Long): String = when {
        // Units are 1024-based and KB truncates: 1536 bytes gives "1 KB". The MB value uses the
        // default locale's decimal separator.
        bytes < 1024 -> "$bytes B"
        bytes < 1024L * 1024 -> "${bytes / 1024} KB"
        else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
    }

    /**
     * Scale dimensions so the longest edge is at most [maxDim], preserving aspect.
     * Never upscales; a non-positive size collapses to 0x0 so callers can skip it.
     */
    fun scaledDims(w: Int, h: Int, maxDim: Int): Pair<Int, Int> {
        if (w <= 0 || h <= 0) return 0 to 0
        val longest = maxOf(w, h)
        if (longest <= maxDim) return w to h
        val s = maxDim.toDouble() / longest
        // For example, 4000x3000 at 1200 gives 1200x900. For 5000x2, the short edge drops to 0 and
        // is raised to 1.
        return (w * s).toInt().coerceAtLeast(1) to (h * s).toInt().coerceAtLeast(1)
    }
}
