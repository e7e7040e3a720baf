/*
 * Maps WMO weather codes to a short label and an emoji through two independent lookups, so their
 * groupings differ. For example, code 1 reads "Mainly clear" but shares the sun icon with 0, and
 * null yields "—" as text but the generic fallback icon.
 */
package com.ralterel.app

// WMO weather_code -> plain words + emoji.
// Null code -> an em-dash for text; unknown codes fall through to a generic label/icon.
object WeatherCondition {
    fun text(code: Int?): String = when (code) {
        0 -> "Clear sky"
        1 -> "Mainly clear"
        2 -> "Partly cloudy"
        3 -> "Overcast"
        45, 48 -> "Foggy"
        51, 53, 55 -> "Drizzle"
        56, 57 -> "Freezing drizzle"
        61, 63, 65 -> "Rain"
        66, 67 -> "Freezing rain"
        71, 73, 75 -> "Snow"
        77 -> "Snow grains"
        80, 81, 82 -> "Rain showers"
        85, 86 -> "Snow showers"
        95 -> "Thunderstorm"
        96, 99 -> "Thunderstorm with hail"
        null -> "—"
        else -> "Weather $code"
    }

    fun icon(code: Int?): String = when (code) {
        0, 1 -> "☀️"
        2 -> "⛅"
        3 -> "☁️"
        45, 48 -> "🌫️"
        // Drizzle and rain showers share one icon, while plain and freezing rain use another.
        51, 53, 55, 56, 57, 80, 81, 82 -> "🌧️"
        61, 63, 65, 66, 67 -> "🌦️"
        71, 73, 75, 77, 85, 86 -> "❄️"
        95, 96, 99 -> "⛈️"
        else -> "🌤️"
    }
}
