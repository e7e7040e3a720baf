package com.ralterel.app

/**
 * The illuminance band a lux value falls into (so the screen can label the live reading):
 * <50 very dark, <100 dim, <300 moderate, <500 office, ≤1000 bright indoor,
 * >1000 daylight.
 */
object LuxBands {

    /**
     * Negative values give VERY_DARK. NaN fails every comparison and gives DAYLIGHT.
     */
    fun bandFor(lux: Double): LuxBand = when {
        lux < 50 -> LuxBand.VERY_DARK
        lux < 100 -> LuxBand.DIM
        lux < 300 -> LuxBand.MODERATE
        lux < 500 -> LuxBand.OFFICE
        // Only this bound is inclusive: 1000 is bright indoor, 1000.01 is daylight.
        lux <= 1000 -> LuxBand.BRIGHT_INDOOR
        else -> LuxBand.DAYLIGHT
    }
}
