/*
 * Converts a WindReading to and from JSON text for the preferences cache. encode writes six named
 * numbers through MiniJson. decode returns null for blank text, a parse failure, or a missing
 * speed, gust, direction or position.
 */
package com.ralterel.app

/**
 * JSON codec for the locally-cached wind reading (lenient, via [MiniJson]).
 * Returns null on any malformed input.
 */
object WindCacheCodec {

    fun encode(r: WindReading): String =
        MiniJson.write(
            linkedMapOf(
                "speedKmh" to r.speedKmh,
                "gustKmh" to r.gustKmh,
                "dirDeg" to r.directionDeg,
                "fetchedAtMs" to r.fetchedAtMs.toDouble(),
                "lat" to r.lat,
                "lng" to r.lng,
            ),
        )

    fun decode(s: String?): WindReading? {
        if (s.isNullOrBlank()) return null
        return runCatching {
            val map = MiniJson.obj(MiniJson.parse(s))
            WindReading(
                speedKmh = (map["speedKmh"] as? Number)?.toDouble() ?: return null,
                gustKmh = (map["gustKmh"] as? Number)?.toDouble() ?: return null,
                directionDeg = (map["dirDeg"] as? Number)?.toDouble() ?: return null,
                fetchedAtMs = MiniJson.num(map["fetchedAtMs"]).toLong(),
                lat = (map["lat"] as? Number)?.toDouble() ?: return null,
                lng = (map["lng"] as? Number)?.toDouble() ?: return null,
            )
        }.getOrNull()
    }
}
