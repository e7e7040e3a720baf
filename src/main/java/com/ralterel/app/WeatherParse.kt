package com.ralterel.app

/**
 * Parses weather JSON responses into daily forecasts (daily scope), the current temperature/wind
 * (current scope), forecast details and geocoding coordinates. Pure JSON → data; no I/O.
 */
object WeatherParse {

    data class DayForecast(
        val date: String,          // YYYY-MM-DD
        val tempMaxC: Double,
        val tempMinC: Double,
        val sunrise: String,       // HH:MM
        val sunset: String,        // HH:MM
        val weatherCode: Int,      // WMO code
        val windMaxKmh: Double,    // daily max 10 m wind speed
        val windDirDeg: Double,    // dominant 10 m wind direction
    ) {
        val condition: String get() = conditionLabel(weatherCode)
        val windDirection: String get() = compass(windDirDeg)
    }

    /**
     * Normalises negative or over-360 degrees first, then rounds to the nearest 22.5° sector; e.g.
     * -10 becomes 350, 350 / 22.5 + 0.5 = 16.06, 16 % 16 = 0, so "N".
     */
    fun compass(deg: Double): String =
        listOf("N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW")[
            (((deg % 360) + 360) % 360 / 22.5 + 0.5).toInt() % 16
        ]

    /** One entry per day of the daily scope (incl. WMO code, sunrise/sunset, max wind speed and
     *  dominant wind direction); days without a date are skipped. */
    fun daily(json: String): List<DayForecast> {
        val root = MiniJson.obj(MiniJson.parse(json))
        val d = MiniJson.obj(root["daily"])
        val dates = MiniJson.arr(d["time"])
        val tMax = MiniJson.arr(d["temperature_2m_max"])
        val tMin = MiniJson.arr(d["temperature_2m_min"])
        val sun = MiniJson.arr(d["sunrise"])
        val sset = MiniJson.arr(d["sunset"])
        val code = MiniJson.arr(d["weather_code"])
        val wind = MiniJson.arr(d["wind_speed_10m_max"])
        val dir = MiniJson.arr(d["wind_direction_10m_dominant"])
        // The time array sets the day count; a shorter parallel array yields null at missing
        // indexes instead of throwing. Skipped days mean output positions need not match input
        // indexes.
        return dates.indices.mapNotNull { i ->
            val day = MiniJson.str(dates[i]) ?: return@mapNotNull null
            // Sunrise and sunset keep everything after "T", or become "" when there is no "T".
            DayForecast(
                date = day,
                tempMaxC = MiniJson.num(tMax.getOrNull(i)), tempMinC = MiniJson.num(tMin.getOrNull(i)),
                sunrise = MiniJson.str(sun.getOrNull(i))?.substringAfter("T", "") ?: "",
                sunset = MiniJson.str(sset.getOrNull(i))?.substringAfter("T", "") ?: "",
                weatherCode = MiniJson.num(code.getOrNull(i)).toInt(),
                windMaxKmh = MiniJson.num(wind.getOrNull(i)), windDirDeg = MiniJson.num(dir.getOrNull(i)),
            )
        }
    }

    /**
     * Codes not listed here, including negatives, map to "—".
     */
    fun conditionLabel(code: Int): String = when (code) {
        0 -> "Clear sky"; 1 -> "Mainly clear"; 2 -> "Partly cloudy"; 3 -> "Overcast"
        45, 48 -> "Fog"
        51, 53, 55 -> "Drizzle"; 56, 57 -> "Freezing drizzle"
        61 -> "Light rain"; 63 -> "Rain"; 65 -> "Heavy rain"; 66, 67 -> "Freezing rain"
        71 -> "Light snow"; 73 -> "Snow"; 75 -> "Heavy snow"; 77 -> "Snow grains"
        80 -> "Light showers"; 81 -> "Showers"; 82 -> "Heavy showers"
        85, 86 -> "Snow showers"
        95 -> "Thunderstorm"; 96, 99 -> "Thunderstorm with hail"
        else -> "—"
    }

    /** Current temperature and wind from the current scope: (temperature_2m, wind_speed_10m), or null. */
    fun current(json: String): Pair<Double, Double>? = runCatching {
        // Any exception while parsing is caught by runCatching and turned into null.
        val cur = MiniJson.obj(MiniJson.obj(MiniJson.parse(json))["current"])
        // A missing or non-numeric value makes the whole result null, never a partial pair.
        val t = cur["temperature_2m"] as? Number ?: return@runCatching null
        val w = cur["wind_speed_10m"] as? Number ?: return@runCatching null
        t.toDouble() to w.toDouble()
    }.getOrNull()

    /** Parses a geocoding response into the first entry of `results` as (latitude, longitude), or null. */
    fun geocodeFirst(json: String): Pair<Double, Double>? = runCatching {
        val root = MiniJson.obj(MiniJson.parse(json))
        // An empty results array gives null.
        val first = MiniJson.arr(root["results"]).firstOrNull() ?: return@runCatching null
        val f = MiniJson.obj(first)
        val lat = f["latitude"] as? Number ?: return@runCatching null
        val lon = f["longitude"] as? Number ?: return@runCatching null
        lat.toDouble() to lon.toDouble()
    }.getOrNull()

    /** An ISO-local time "…T07:02" → "07:02", or null if absent or malformed. */
    fun timeOfDay(iso: String?): String? =
        iso?.takeIf { it.isNotBlank() }?.substringAfter('T', "")?.takeIf { it.length >= 5 && it[2] == ':' }?.substring(0, 5)

    /** The first day's max/min, sunrise, sunset (daily) and the current WMO code + wind
     *  direction (current scope), merged into one [WeatherDetails]. */
    fun details(json: String): WeatherDetails? = runCatching {
        // Each field is nullable on its own, so a missing key leaves only that field null. Daily
        // values come only from the first day.
        val root = MiniJson.obj(MiniJson.parse(json))
        val cur = MiniJson.obj(root["current"])
        val daily = MiniJson.obj(root["daily"])
        fun dnum(key: String): Double? = MiniJson.arr(daily[key]).firstOrNull()?.let { (it as? Number)?.toDouble() }
        fun dstr(key: String): String? = MiniJson.arr(daily[key]).firstOrNull() as? String
        WeatherDetails(
            tempMaxC = dnum("temperature_2m_max"), tempMinC = dnum("temperature_2m_min"),
            conditionCode = (cur["weather_code"] as? Number)?.toInt(),
            windDirDeg = (cur["wind_direction_10m"] as? Number)?.toDouble(),
            sunrise = timeOfDay(dstr("sunrise")), sunset = timeOfDay(dstr("sunset")),
        )
    }.getOrNull()
}
