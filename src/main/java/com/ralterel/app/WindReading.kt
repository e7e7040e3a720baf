package com.ralterel.app

/** One fetched weather snapshot plus the location it was fetched for. */
data class WindReading(
    val speedKmh: Double,
    val gustKmh: Double,
    val directionDeg: Double,
    val fetchedAtMs: Long,
    val lat: Double,
    val lng: Double,
)
