/*
 * Serializes a WeatherReading into a flat JSON object through MiniJson and reads it back. decode
 * requires only the four numeric fields tempC, windKmh, lat and lng. The detail fields may be
 * absent or of the wrong type, in which case they are left null.
 */
package com.ralterel.app

// Tiny JSON codec for the persisted weather cache, built on MiniJson.
//
// Wire shape (keys mirror WeatherReading's fields):
//   {"tempC":..,"windKmh":..,"fetchedAtMs":..,"lat":..,"lng":..,"source":..,
//    "tempMaxC":..,"tempMinC":..,"conditionCode":..,"windDirDeg":..,"sunrise":..,"sunset":..}
//
// Every decode failure (blank/garbled/missing required field) returns null.
internal object WeatherCacheCodec {

    fun encode(r: WeatherReading): String {
        // A linked map keeps the keys in insertion order, so the written JSON always lists them in
        // this order. fetchedAtMs is stored as a Double and restored with toLong, which is exact
        // for millisecond values below 2^53.
        val m = linkedMapOf<String, Any?>(
            "tempC" to r.tempC,
            "windKmh" to r.windKmh,
            "fetchedAtMs" to r.fetchedAtMs.toDouble(),
            "lat" to r.lat,
            "lng" to r.lng,
            "source" to r.source,
            "tempMaxC" to r.tempMaxC,
            "tempMinC" to r.tempMinC,
            "conditionCode" to r.conditionCode,
            "windDirDeg" to r.windDirDeg,
            "sunrise" to r.sunrise,
            "sunset" to r.sunset,
        )
        return MiniJson.write(m)
    }

    fun decode(s: String?): WeatherReading? {
        if (s.isNullOrBlank()) return null
        return try {
            val o = MiniJson.obj(MiniJson.parse(s))
            // Required fields.
            val tempC = o["tempC"] as? Number ?: return null
            val windKmh = o["windKmh"] as? Number ?: return null
            val lat = o["lat"] as? Number ?: return null
            val lng = o["lng"] as? Number ?: return null
            // A missing source falls back to SOURCE_SITE.
            WeatherReading(
                tempC = tempC.toDouble(),
                windKmh = windKmh.toDouble(),
                fetchedAtMs = MiniJson.num(o["fetchedAtMs"]).toLong(),
                lat = lat.toDouble(),
                lng = lng.toDouble(),
                source = MiniJson.str(o["source"]) ?: WeatherApi.SOURCE_SITE,
                tempMaxC = (o["tempMaxC"] as? Number)?.toDouble(),
                tempMinC = (o["tempMinC"] as? Number)?.toDouble(),
                conditionCode = (o["conditionCode"] as? Number)?.toInt(),
                windDirDeg = (o["windDirDeg"] as? Number)?.toDouble(),
                sunrise = MiniJson.str(o["sunrise"]),
                sunset = MiniJson.str(o["sunset"]),
            )
        } catch (e: Throwable) {
            // Every exception thrown by parsing or conversion ends here, so callers see a bad
            // cache only as null.
            null
        }
    }
}
