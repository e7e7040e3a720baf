package com.ralterel.app

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Pure decision logic for when weather must be re-queried; clamps and throttles fetches. */
object WeatherPolicy {
    const val MOVED_M = 500.0
    const val THROTTLE_MS = 15 * 60_000L
    const val MIN_INTERVAL_MS = 60_000L

    /** Great-circle distance in metres (haversine). */
    fun distanceM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Mean Earth radius in metres.
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 2 * r * atan2(sqrt(a), sqrt(1 - a))
    }

    /** Always fetch without a last reading; otherwise re-query iff `nowMs` ≥ 1 min past the last
     *  reading's `fetchedAtMs` AND (moved ≥ 500 m since last OR ≥ 15 min elapsed).
     *  Pure + deterministic — all time passed in. */
    fun shouldFetch(nowMs: Long, last: WeatherReading?, candLat: Double, candLng: Double): Boolean {
        // The one-minute floor is checked before distance, so even a large move within a minute
        // does not fetch. A negative elapsed time from a clock set back also returns false.
        if (last == null) return true
        val elapsed = nowMs - last.fetchedAtMs
        if (elapsed < MIN_INTERVAL_MS) return false
        return elapsed >= THROTTLE_MS || distanceM(last.lat, last.lng, candLat, candLng) >= MOVED_M
    }
}
