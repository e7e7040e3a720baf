package com.ralterel.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

// Thin network layer: fetches bytes from Open-Meteo and hands them to
// WeatherParse for parsing.
object WeatherApi {

    const val SOURCE_LIVE = "live"
    const val SOURCE_SITE = "site"

    /**
     * Doubles go in through Kotlin's toString, e.g. 51.5 and -0.12, so the query always uses a dot
     * decimal whatever the locale.
     */
    fun forecastUrl(lat: Double, lng: Double): String =
        ApiHosts.url("https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lng" +
            "&current=temperature_2m,wind_speed_10m")

    // Detail fields - current condition + wind direction + today's min/max and
    // sunrise/sunset.
    fun detailsUrl(lat: Double, lng: Double): String =
        ApiHosts.url("https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lng" +
            "&current=weather_code,wind_direction_10m" +
            "&daily=temperature_2m_max,temperature_2m_min,sunrise,sunset" +
            "&timezone=auto&forecast_days=1")

    // Returns null on any failure; the caller keeps whatever it already has.
    fun fetchDetails(lat: Double, lng: Double): WeatherDetails? {
        val body = get(detailsUrl(lat, lng)) ?: return null
        return WeatherParse.details(body)
    }

    /**
     * timezone=auto makes the daily dates and sunrise/sunset come back in the location's local
     * time.
     */
    fun dailyUrl(lat: Double, lng: Double): String =
        ApiHosts.url("https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lng" +
            "&daily=temperature_2m_max,temperature_2m_min,sunrise,sunset,weather_code,wind_speed_10m_max,wind_direction_10m_dominant" +
            "&forecast_days=7&timezone=auto")

    // Open-Meteo geocoding: resolves a place name to lat/lng. Requests only the
    // best match.
    fun geocodeUrl(name: String): String {
        // Form encoding, so spaces become '+', e.g. "New York" -> "New+York".
        val q = URLEncoder.encode(name, "UTF-8")
        return ApiHosts.url("https://geocoding-api.open-meteo.com/v1/search?name=$q&count=1&language=en&format=json")
    }

    // null when offline / the call fails - the caller keeps whatever it already has.
    fun fetchCurrent(lat: Double, lng: Double, source: String, nowMs: Long = System.currentTimeMillis()): WeatherReading? {
        val body = get(forecastUrl(lat, lng)) ?: return null
        // A body that parses to no temperature/wind pair is treated the same as a failed fetch.
        val (tempC, windKmh) = WeatherParse.current(body) ?: return null
        // fetchedAtMs is the caller's clock when this returns, not a server observation time.
        return WeatherReading(tempC, windKmh, nowMs, lat, lng, source)
    }

    // null when offline / no match - the caller keeps whatever it already has.
    fun geocode(name: String): Pair<Double, Double>? {
        val body = get(geocodeUrl(name)) ?: return null
        return WeatherParse.geocodeFirst(body)
    }

    // 7-day forecast. Delegates to WeatherParse.daily; empty on failure.
    fun fetchDaily(lat: Double, lng: Double): List<WeatherParse.DayForecast> {
        val body = get(dailyUrl(lat, lng)) ?: return emptyList()
        return WeatherParse.daily(body)
    }

    /**
     * Any exception becomes null, including the IOException HttpURLConnection raises on an HTTP
     * error status when reading inputStream.
     */
    private fun get(url: String): String? = try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // Each timeout is 6 s, but the read timeout applies per read, so a slow trickle can
            // take longer in total.
            connectTimeout = 6_000
            readTimeout = 6_000
            setRequestProperty("User-Agent", "RalteRel/1.8")
        }
        conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    } catch (e: Throwable) {
        null
    }
}
