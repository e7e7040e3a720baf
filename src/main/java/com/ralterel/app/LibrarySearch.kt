package com.ralterel.app

/** Pure library filter: matches title / filename / format, case-insensitive, and ranks
 *  prefix matches (the query starting a field) above contains-only matches. */
object LibrarySearch {
    data class Hit(val rec: GeneratedReport, val folderLabel: String)

    fun search(hits: List<Hit>, query: String): List<Hit> {
        /**
         * Fields are lowercased to match the lowercased query, which is what makes matching
         * case-insensitive.
         */
        fun hay(h: Hit): List<String> =
            listOf(h.rec.title, h.rec.fileName, h.rec.formatName).map { it.lowercase() }

        val q = query.trim().lowercase()
        /**
         * A blank or whitespace-only query filters nothing and lists every hit, newest first.
         */
        if (q.isEmpty()) return hits.sortedByDescending { it.rec.generatedAt }
        /**
         * Only "contains" hits survive. Descending on the boolean puts prefix hits first, e.g.
         * "crane" ranks "Crane check" above "Mobile crane".
         */
        return hits.filter { h -> hay(h).any { it.contains(q) } }
            .sortedWith(
                // prefix-in-any-field hits first; deterministic: newest first within a tier
                compareByDescending<Hit> { h -> hay(h).any { it.startsWith(q) } }
                    .thenByDescending { it.rec.generatedAt }
            )
    }
}
