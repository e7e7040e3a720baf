package com.ralterel.app

/**
 * Wind→band policy for the wind tool UI: < 25 km/h normal, ≥ 25 amber,
 * ≥ 32 red. `speedKmh` is the sustained value; `gustKmh` promotes the band
 * when it falls in a higher one.
 */
object WindBands {
    const val AMBER_FROM_KMH = 25.0
    const val RED_FROM_KMH = 32.0

    /** Band for one value. */
    fun bandOfValue(kmh: Double): WindBand = when {
        // Red is checked first, so 32 isn't caught as amber. Both bounds are inclusive: 25.0 is
        // amber and 31.9 is amber.
        kmh >= RED_FROM_KMH -> WindBand.RED
        kmh >= AMBER_FROM_KMH -> WindBand.AMBER
        else -> WindBand.NORMAL
    }

    /** Band for a reading: the higher of sustained and gust. */
    fun bandFor(speedKmh: Double, gustKmh: Double): WindBand {
        val s = bandOfValue(speedKmh)
        val g = bandOfValue(gustKmh)
        // Relies on the declaration order NORMAL < AMBER < RED. For example, speed 20 with gust 33
        // gives RED.
        return if (g.ordinal > s.ordinal) g else s
    }
}
