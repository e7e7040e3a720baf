/*
 * Classifies a sling angle into a band, and exactly 45 or 60 gives CAUTION.
 */
package com.ralterel.app

object SlingBands {
    // <45° dangerous, 45–60° CAUTION, >60° safe.
    fun bandFor(angleDeg: Double): SlingBand = when {
        angleDeg < 45.0 -> SlingBand.DANGER
        angleDeg <= 60.0 -> SlingBand.CAUTION
        else -> SlingBand.OK
    }
}
