package com.ralterel.app

/** Whether any marker word (or a word starting with it) is present in the text. */
internal class StructuralDocxMarkerCheck(private val markers: List<String>) : (String) -> Boolean {
    override fun invoke(text: String): Boolean {
        // Markers must be lowercase; non-ASCII letters split tokens like punctuation.
        val toks = text.lowercase().split(Regex("[^a-z0-9]+"))
        return markers.any { m -> toks.any { t -> t == m || t.startsWith(m) } }
    }
}
