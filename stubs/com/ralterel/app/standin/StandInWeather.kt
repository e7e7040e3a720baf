// Part of the local stand-in server (see StandInServer): the stand-in for the Open-Meteo forecast
// and geocoding APIs. It holds no weather data: each reading is computed from the request, the
// sun's times by the solar position formulas for the place and day, the temperature from the
// latitude, the season and the hour, wind and sky from a value fixed by place and hour.
// Geocoding resolves only names that are coordinates ("25.02, 37.27"): it holds no gazetteer.
package com.ralterel.app.standin

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

object StandInWeather {

    private val MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
    private val SKY = listOf(0, 1, 2, 3, 45, 61, 80, 95)

    private fun round1(v: Double) = (v * 10).roundToInt() / 10.0

    /** A steady value in [0, 1) for a place and an hour. */
    private fun unit(lat: Double, lng: Double, hourKey: Long): Double {
        val h = (lat * 1000).roundToInt() * 31 + (lng * 1000).roundToInt() * 17 + hourKey * 7919
        return Math.floorMod(h * 2654435761L, 1_000_003L) / 1_000_003.0
    }

    private fun temp(lat: Double, day: LocalDate, hour: Double): Double {
        val season = cos(2 * PI * (day.dayOfYear - if (lat >= 0) 200 else 20) / 365.0)
        val mean = 28 - 0.45 * abs(lat) + 0.25 * abs(lat) * season
        return mean + 5 * cos(2 * PI * (hour - 15) / 24)
    }

    /** Sunrise and sunset in hours of the local day (UTC + [offsetH]); null in polar day or night. */
    private fun sun(lat: Double, lng: Double, day: LocalDate, offsetH: Int): Pair<Double, Double>? {
        val n = day.dayOfYear
        val decl = Math.toRadians(23.44) * sin(2 * PI * (284 + n) / 365.0)
        val b = 2 * PI * (n - 81) / 364.0
        val eotMin = 9.87 * sin(2 * b) - 7.53 * cos(b) - 1.5 * sin(b)
        val x = -tan(Math.toRadians(lat)) * tan(decl)
        if (x < -1 || x > 1) return null
        val half = Math.toDegrees(acos(x)) / 15
        val noon = 12 - lng / 15 - eotMin / 60 + offsetH
        return (noon - half) to (noon + half)
    }

    private fun at(day: LocalDate, hours: Double) =
        day.atStartOfDay().plusMinutes((hours * 60).roundToInt().toLong()).format(MINUTE)

    /** An Open-Meteo forecast reply for the `current` and `daily` fields the query names. */
    fun forecast(q: Map<String, String>): Map<String, Any?> {
        val lat = q["latitude"]?.toDouble() ?: throw IllegalArgumentException("latitude is required")
        val lng = q["longitude"]?.toDouble() ?: throw IllegalArgumentException("longitude is required")
        // With timezone=auto the offset is the longitude divided by 15 and rounded, so 25.02 gives
        // UTC+2. Open-Meteo instead resolves the place's real time zone, summer time included.
        val offsetH = if (q["timezone"] == "auto") (lng / 15).roundToInt() else 0
        val now = LocalDateTime.now(ZoneOffset.ofHours(offsetH))
        val hourKey = now.toLocalDate().toEpochDay() * 24 + now.hour
        // The reply carries only the coordinates and the asked fields. Open-Meteo also sends
        // fields such as timezone, utc_offset_seconds and the unit tables.
        val out = linkedMapOf<String, Any?>("latitude" to lat, "longitude" to lng)
        q["current"]?.let { fields ->
            val wind = 4 + 26 * unit(lat, lng, hourKey)
            val cur = linkedMapOf<String, Any?>("time" to now.withMinute(now.minute / 15 * 15).format(MINUTE))
            // An unknown field name gives null here, where Open-Meteo rejects the whole request
            // with an error.
            for (f in fields.split(',')) cur[f] = when (f) {
                "temperature_2m" -> round1(temp(lat, now.toLocalDate(), now.hour + now.minute / 60.0))
                "wind_speed_10m" -> round1(wind)
                "wind_gusts_10m" -> round1(wind * (1.3 + 0.4 * unit(lng, lat, hourKey)))
                "wind_direction_10m" -> (360 * unit(lat + 1, lng, hourKey)).roundToInt()
                "weather_code" -> SKY[(SKY.size * unit(lat, lng + 1, hourKey / 3)).toInt()]
                else -> null
            }
            out["current"] = cur
        }
        q["daily"]?.let { fields ->
            val days = (0 until (q["forecast_days"]?.toIntOrNull() ?: 7)).map { now.toLocalDate().plusDays(it.toLong()) }
            val daily = linkedMapOf<String, Any?>("time" to days.map { it.toString() })
            for (f in fields.split(',')) daily[f] = days.map { d ->
                val key = d.toEpochDay() * 24
                val s = sun(lat, lng, d, offsetH)
                when (f) {
                    "temperature_2m_max" -> round1(temp(lat, d, 15.0))
                    "temperature_2m_min" -> round1(temp(lat, d, 3.0))
                    "sunrise" -> s?.let { at(d, it.first) }
                    "sunset" -> s?.let { at(d, it.second) }
                    "weather_code" -> SKY[(SKY.size * unit(lat, lng + 1, key)).toInt()]
                    "wind_speed_10m_max" -> round1(10 + 30 * unit(lat, lng, key))
                    "wind_direction_10m_dominant" -> (360 * unit(lat + 1, lng, key)).roundToInt()
                    else -> null
                }
            }
            out["daily"] = daily
        }
        return out
    }

    /** An Open-Meteo geocoding reply: a name that is "lat, lng" resolves to that point, any other finds nothing. */
    fun geocode(q: Map<String, String>): Map<String, Any?> {
        val m = Regex("^\\s*(-?\\d+(?:\\.\\d+)?)\\s*[, ]\\s*(-?\\d+(?:\\.\\d+)?)\\s*$").find(q["name"].orEmpty())
        val lat = m?.groupValues?.get(1)?.toDouble()
        val lng = m?.groupValues?.get(2)?.toDouble()
        if (lat == null || lng == null || abs(lat) > 90 || abs(lng) > 180) return emptyMap()
        return mapOf("results" to listOf(mapOf("name" to q["name"]!!.trim(), "latitude" to lat, "longitude" to lng)))
    }
}
