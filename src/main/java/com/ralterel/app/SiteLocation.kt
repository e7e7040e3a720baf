package com.ralterel.app

import java.net.URLEncoder
import java.util.Locale

/**
 * Site location helpers: coordinate display, map pin / search / embed links,
 * and weather and sunrise/sunset search links for a place or coordinates.
 */
object SiteLocation {

    /**
     * The name is always trimmed, and either coordinate may be null. When live is true the name
     * may be empty, if the fix came with coordinates only.
     */
    data class EffectivePlace(
        val name: String,
        val lat: Double?,
        val lng: Double?,
        val live: Boolean   // sourced from the live GPS fix (not the saved name/coords)
    )

    /**
     * While there's a live fix ([livePlace] or both live coordinates) use it
     * over the project's own saved place/coords; otherwise fall back to the
     * project's saved values.
     */
    fun effectivePlace(
        projectPlace: String,
        projectLat: Double?,
        projectLng: Double?,
        livePlace: String,
        liveLat: Double?,
        liveLng: Double?
    ): EffectivePlace =
        if (livePlace.trim().isNotBlank() || (liveLat != null && liveLng != null))
            /**
             * A live fix wins even when it is partial. A live name with null coordinates still
             * hides the project's saved coordinates.
             */
            EffectivePlace(livePlace.trim(), liveLat, liveLng, true)
        else
            EffectivePlace(projectPlace.trim(), projectLat, projectLng, false)

    /** "lat° N/S, lng° E/W" with five decimals. */
    fun formatCoords(lat: Double, lng: Double): String {
        /**
         * Zero counts as N or E. The sign is dropped with abs, so only the letter carries the
         * hemisphere. For example, (-33.8688, 151.2093) gives "33.86880° S, 151.20930° E".
         */
        val ns = if (lat >= 0) "N" else "S"
        val ew = if (lng >= 0) "E" else "W"
        /**
         * Locale.US keeps '.' as the decimal separator on devices whose locale uses a comma.
         */
        return String.format(
            Locale.US, "%.5f° %s, %.5f° %s", Math.abs(lat), ns, Math.abs(lng), ew
        )
    }

    /** Link to the PIN (coordinates). */
    fun mapsPinUrl(lat: Double, lng: Double) = "https://maps.google.com/?q=$lat,$lng"

    /** Embed URL for a map preview at the coordinates. */
    fun mapsEmbedUrl(lat: Double, lng: Double) =
        "https://maps.google.com/maps?q=$lat,$lng&output=embed"

    /** Search link (if no coordinates, search by name). */
    fun mapsSearchUrl(place: String) =
        "https://maps.google.com/?q=" + URLEncoder.encode(place.trim(), "UTF-8")

    /** Embed URL from the saved project's coords or location, or null (no address → no embed). */
    fun mapsEmbedUrlFor(p: Project): String? = when {
        // Coordinates are used only when both are non-null. A single coordinate falls through to
        // the location text.
        p.geoLat != null && p.geoLng != null -> mapsEmbedUrl(p.geoLat!!, p.geoLng!!)
        // The place is URL-encoded, so an '&' in the name cannot clash with the appended output
        // parameter.
        p.location.trim().isNotBlank() -> mapsSearchUrl(p.location) + "&output=embed"
        else -> null
    }

    /** Embed URL for the given place/coords: coordinates first, else place search. */
    fun mapsEmbedUrlFor(place: String, lat: Double?, lng: Double?): String? = when {
        lat != null && lng != null -> mapsEmbedUrl(lat, lng)
        place.trim().isNotBlank() -> mapsSearchUrl(place) + "&output=embed"
        else -> null
    }

    /** Full map link for the given place/coords. */
    fun mapsFullUrlFor(place: String, lat: Double?, lng: Double?): String? = when {
        lat != null && lng != null ->
            "https://www.google.com/maps/search/?api=1&query=$lat,$lng"
        place.trim().isNotBlank() -> mapsSearchUrl(place)
        else -> null
    }

    /** Google weather search.
     *  By NAME if present, else by coordinates. */
    fun weatherUrlFor(place: String, lat: Double?, lng: Double?): String? = when {
        // This order is the reverse of the map links: the name is tried before the coordinates.
        place.trim().isNotBlank() -> googleWeatherUrl(place)
        lat != null && lng != null ->
            "https://www.google.com/search?q=" + URLEncoder.encode("weather $lat,$lng", "UTF-8")
        else -> null
    }

    /** Sunrise/sunset search.
     *  By NAME if present, else by coordinates. */
    fun sunTimesUrlFor(place: String, lat: Double?, lng: Double?): String? = when {
        place.trim().isNotBlank() -> sunTimesUrl(place)
        lat != null && lng != null ->
            "https://www.google.com/search?q=" +
                URLEncoder.encode("sunrise sunset $lat,$lng", "UTF-8")
        else -> null
    }

    /**
     * URLEncoder turns spaces into '+', which matches the literal "weather+in+" prefix.
     */
    fun googleWeatherUrl(place: String) =
        "https://www.google.com/search?q=weather+in+" + URLEncoder.encode(place.trim(), "UTF-8")

    fun sunTimesUrl(place: String) =
        "https://www.google.com/search?q=sunrise+sunset+in+" +
            URLEncoder.encode(place.trim(), "UTF-8")

    /** From the project stored: pin by coords if present, else address search,
     *  else null (no location). */
    fun mapsUrlFor(p: Project): String? = when {
        p.geoLat != null && p.geoLng != null -> mapsPinUrl(p.geoLat!!, p.geoLng!!)
        p.location.trim().isNotBlank() -> mapsSearchUrl(p.location)
        else -> null
    }

    /** Display line for the project's location; empty if there is none.
     *  With coords: place + formatCoords. */
    fun displayText(p: Project): String {
        val name = p.location.trim()
        // A blank location gives "" even when coordinates are saved.
        if (name.isBlank()) return ""
        return if (p.geoLat != null && p.geoLng != null)
            "\uD83D\uDCCD $name · ${formatCoords(p.geoLat!!, p.geoLng!!)}"
        else "\uD83D\uDCCD $name"
    }
}
