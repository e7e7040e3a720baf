package com.ralterel.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The home screen's project info line: date, project location, live locality
 * and weather, each present segment separated by " · ".
 */
object HomeInfo {

    /** "EEE, dd MMM yyyy" in [tz]. */
    fun dateText(epochMs: Long, tz: TimeZone = TimeZone.getDefault()): String =
        SimpleDateFormat("EEE, dd MMM yyyy", Locale.US).apply { timeZone = tz }.format(Date(epochMs))

    /** The live locality: first non-blank of locality → subAdmin → admin areas,
     *  trimmed; blank if none is usable. */
    fun localityOf(locality: String?, subAdmin: String?, admin: String?): String =
        listOf(locality, subAdmin, admin).firstOrNull { it.isNullOrBlank().not() }?.trim().orEmpty()

    /** "24°C · Wind 12 km/h (live|site)" — temperature first. */
    fun weatherText(r: WeatherReading): String {
        // Any source other than exactly "live", including a differently cased value, is labelled
        // "site".
        val src = if (r.source == "live") "live" else "site"
        // Temperature and wind are rounded to whole numbers, so 23.6°C and 11.5 km/h read "24°C ·
        // Wind 12 km/h".
        return "${Math.round(r.tempC)}°C · Wind ${Math.round(r.windKmh)} km/h ($src)"
    }

    /**
     * Weather text with the temperature formatted by
     * `HomeDetails.formatTempBoth` for the chosen primary unit. Wind is
     * unaffected.
     */
    fun weatherTextBoth(r: WeatherReading, primaryF: Boolean): String {
        // The source label follows the same rule as weatherText, so both forms of the line agree
        // on live versus site.
        val src = if (r.source == "live") "live" else "site"
        // Only the temperature depends on primaryF; the wind always stays in whole km/h.
        return "${HomeDetails.formatTempBoth(r.tempC, primaryF)} · Wind ${Math.round(r.windKmh)} km/h ($src)"
    }

    /** Every segment that HAS data, joined with " · ". Segments, in order:
     *  date, project location, live locality (when known), weather (when known). */
    fun build(date: String, projectLocation: String, liveLocality: String?, weather: WeatherReading?): String =
        listOfNotNull(
            date,
            projectLocation.trim().ifBlank { null },
            liveLocality?.trim()?.takeIf { it.isNotBlank() }?.let { "$it (live)" },
            weather?.let { weatherText(it) },
        ).joinToString(" · ")

    /** Unit-aware composition: the weather segment uses [weatherTextBoth].
     *  Segment order and joining are identical to [build]. */
    fun build(date: String, projectLocation: String, liveLocality: String?,
              weather: WeatherReading?, primaryF: Boolean): String =
        listOfNotNull(
            date,
            projectLocation.trim().ifBlank { null },
            liveLocality?.trim()?.takeIf { it.isNotBlank() }?.let { "$it (live)" },
            weather?.let { weatherTextBoth(it, primaryF) },
        ).joinToString(" · ")
}
