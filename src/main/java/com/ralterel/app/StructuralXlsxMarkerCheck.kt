package com.ralterel.app

/** Marker words present in the text (whole-token with a little stem tolerance: "site" matches
 *  "sites" / a merged "SiteVisit", etc.). */
internal class StructuralXlsxMarkerCheck(private val markers: List<String>) : (String) -> Boolean {
    override fun invoke(text: String): Boolean {
        val toks = text.lowercase().split(Regex("[^a-z0-9]+"))
        // Example: "Site-Visits" splits into "site" and "visits", so the prefix marker "visit"
        // matches.
        return markers.any { m -> toks.any { t -> t == m || t.startsWith(m) } }
    }
}
