/*
 * Holds one weather reading: temperature, wind speed, fetch time, coordinates and source, with
 * optional extra details.
 */
package com.ralterel.app

/**
 * Optional fields default to null, so callers may omit them.
 */
data class WeatherReading(
    val tempC: Double,
    val windKmh: Double,
    val fetchedAtMs: Long,
    val lat: Double,
    val lng: Double,
    val source: String,
    val tempMaxC: Double? = null,
    val tempMinC: Double? = null,
    val conditionCode: Int? = null,
    val windDirDeg: Double? = null,
    val sunrise: String? = null,
    val sunset: String? = null
)
