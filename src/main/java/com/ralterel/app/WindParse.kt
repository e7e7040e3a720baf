package com.ralterel.app

/**
 * Reads the current wind speed, gust and direction from a weather response.
 *
 * Returns null if any of the three fields is missing or not numeric, or if parsing fails.
 */
object WindParse {
    fun currentWind(json: String): Triple<Double, Double, Double>? = runCatching {
        val root = MiniJson.obj(MiniJson.parse(json))
        val current = MiniJson.obj(root["current"])
        // Inside runCatching, return null leaves currentWind at once, so a field that is missing
        // or held as a string gives null.
        val speed = current["wind_speed_10m"] as? Number ?: return null
        val gust = current["wind_gusts_10m"] as? Number ?: return null
        val dir = current["wind_direction_10m"] as? Number ?: return null
        Triple(speed.toDouble(), gust.toDouble(), dir.toDouble())
    }.getOrNull()
}
