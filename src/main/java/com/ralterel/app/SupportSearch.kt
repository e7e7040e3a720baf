package com.ralterel.app

/**
 * Filtering and ordering for the cross-folder file browser.
 *
 * A name that STARTS with the query ranks above a name that merely CONTAINS it, then newest
 * first within each group.
 */
object SupportSearch {

    /** Match `query` against display names. A blank query returns everything, newest first. */
    fun search(hits: List<SupportHit>, query: String): List<SupportHit> {
        val q = query.trim().lowercase()
        // A whitespace-only query counts as blank.
        if (q.isEmpty()) return hits.sortedByDescending { it.rec.createdAt }
        return hits
            .filter { it.rec.name.lowercase().contains(q) }
            .sortedWith(
                compareByDescending<SupportHit> { it.rec.name.lowercase().startsWith(q) }
                    .thenByDescending { it.rec.createdAt }
            )
    }
}
