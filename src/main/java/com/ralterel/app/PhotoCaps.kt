package com.ralterel.app

/**
 * Per-photo long-edge caps (px) applied when photos are downscaled.
 */
object PhotoCaps {
    const val GENERIC = 25
    const val REPORT = 40
    const val CAMPAIGN_PICK = 30
    const val GOOD_PRACTICE = 10
    const val PRESENTATION = 40

    fun reportCap() = REPORT
    /**
     * Presentation catalogs get the larger cap: 40 instead of 25.
     */
    fun genericCap(isPresentation: Boolean) = if (isPresentation) PRESENTATION else GENERIC
}
