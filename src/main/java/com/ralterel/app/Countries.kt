package com.ralterel.app

import java.util.Locale

/** The world's countries by English name and ISO 3166 alpha-3 code, for the nationality field. */
object Countries {

    data class Country(val name: String, val iso3: String)

    /** Every country the platform's locale data knows, A→Z by name. */
    val ALL: List<Country> by lazy {
        Locale.getISOCountries().mapNotNull { cc ->
            val l = Locale("", cc)
            val iso3 = runCatching { l.isO3Country }.getOrNull().orEmpty()
            val name = l.getDisplayCountry(Locale.ENGLISH)
            if (iso3.isBlank() || name.isBlank()) null else Country(name, iso3)
        }.sortedBy { it.name }
    }

    /** Countries whose name contains [query], or whose code is it (case-insensitive); all for a blank query. */
    fun filter(query: String): List<Country> {
        val q = query.trim()
        if (q.isEmpty()) return ALL
        return ALL.filter { it.name.contains(q, ignoreCase = true) || it.iso3.equals(q, ignoreCase = true) }
    }

    fun byIso3(code: String): Country? = ALL.firstOrNull { it.iso3.equals(code.trim(), ignoreCase = true) }

    /** The country whose name stands as whole words in [text], the longest name winning; null for none. */
    fun mentionedIn(text: String): Country? = ALL.sortedByDescending { it.name.length }.firstOrNull {
        Regex("(?<![\\p{L}])" + Regex.escape(it.name) + "(?![\\p{L}])", RegexOption.IGNORE_CASE).containsMatchIn(text)
    }
}
