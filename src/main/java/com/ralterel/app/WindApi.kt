/*
 * Fetches the current wind for a coordinate over HTTP and turns the response into a WindReading.
 * url builds the request, get downloads the body, and WindParse.currentWind extracts speed, gust
 * and direction.
 */
package com.ralterel.app

import java.net.HttpURLConnection
import java.net.URL

/**
 * Open-Meteo current-wind fetch.
 */
object WindApi {

    fun url(lat: Double, lng: Double): String =
        ApiHosts.url("https://api.open-meteo.com/v1/forecast" +
            "?latitude=$lat&longitude=$lng" +
            "&current=wind_speed_10m,wind_gusts_10m,wind_direction_10m" +
            "&wind_speed_unit=kmh")

    /** Blocking fetch — call off the main thread. Null if the request fails or no current wind is found. */
    fun fetch(lat: Double, lng: Double, nowMs: Long = System.currentTimeMillis()): WindReading? {
        val body = get(url(lat, lng)) ?: return null
        val (speedKmh, gustKmh, directionDeg) = WindParse.currentWind(body) ?: return null
        // nowMs is evaluated when fetch is called, so the reading's time is when the request
        // started, not when it finished.
        return WindReading(speedKmh, gustKmh, directionDeg, nowMs, lat, lng)
    }

    private fun get(url: String): String? = runCatching {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000
            readTimeout = 6000
            setRequestProperty("User-Agent", "RalteRel/2.4.3")
        }
        // runCatching turns any failure into null, including a 6 s connect or read timeout and
        // exceptions from inputStream.
        conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
    }.getOrNull()
}
