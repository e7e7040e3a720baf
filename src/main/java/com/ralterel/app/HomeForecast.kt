package com.ralterel.app

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale

/**
 * Formats saved weather forecast days into display lines:
 *
 *  - [sunLine]     : "<day> — ↑ <sunrise>  ↓ <sunset>"
 *  - [forecastLine]: "<day> — <condition>, H <Tc> (<Tf>) · L <Lc> (<Lf>), Wind <km/h> km/h <dir>, ↑ <sunrise> ↓ <sunset>"
 *                    with °F first when requested.
 */
object HomeForecast {

    /** "Wed 03 Jun" from an ISO date; falls back to the raw string on a bad value. */
    fun dayLabel(date: String): String = try {
        // Locale.US keeps English day and month names on any device. The date is placed at
        // midnight in the system zone, and the formatter also uses the system zone, so the day
        // does not shift.
        SimpleDateFormat("EEE dd MMM", Locale.US)
            .format(Date.from(LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant()))
    } catch (e: Exception) { date }

    /** "<day> — ↑ <sunrise>  ↓ <sunset>". */
    fun sunLine(d: WeatherParse.DayForecast): String =
        "${dayLabel(d.date)} — ↑ ${d.sunrise}  ↓ ${d.sunset}"

    /** Sun lines for all the given days. */
    fun sunLines(days: List<WeatherParse.DayForecast>): List<String> = days.map { sunLine(it) }

    /**
     * "<day> — <condition>, H <Tc> (<Tf>) · L <Lc> (<Lf>), Wind <windKmh> km/h
     * <dir>, ↑ <sunrise> ↓ <sunset>". The H/L segments put °F first when
     * [fahrenheitFirst] is set.
     */
    fun forecastLine(d: WeatherParse.DayForecast, fahrenheitFirst: Boolean): String {
        // Math.round rounds halves up, so 21.5 shows as 22 and -0.5 as 0.
        val hC = "${Math.round(d.tempMaxC)}°C"
        // Fahrenheit is converted from the unrounded Celsius value, so the two figures are rounded
        // separately rather than one being derived from the other's rounded result.
        val hF = "${Math.round(TempUnit.cToF(d.tempMaxC))}°F"
        val lC = "${Math.round(d.tempMinC)}°C"
        val lF = "${Math.round(TempUnit.cToF(d.tempMinC))}°F"
        // H / L render in the chosen unit order.
        val high = if (fahrenheitFirst) "$hF ($hC)" else "$hC ($hF)"
        val low = if (fahrenheitFirst) "$lF ($lC)" else "$lC ($lF)"
        // Sunrise and sunset are inserted exactly as stored, with no reformatting.
        return "${dayLabel(d.date)} — ${d.condition}, " +
            "H $high · L $low, " +
            "Wind ${Math.round(d.windMaxKmh)} km/h ${d.windDirection}, " +
            "↑ ${d.sunrise} ↓ ${d.sunset}"
    }

    /** Forecast lines for all the given days. */
    fun forecastLines(days: List<WeatherParse.DayForecast>, fahrenheitFirst: Boolean): List<String> =
        days.map { forecastLine(it, fahrenheitFirst) }
}
