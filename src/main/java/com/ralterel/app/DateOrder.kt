package com.ralterel.app

import java.util.Locale

/**
 * Newest-first ordering of items by a millisecond timestamp, with a deterministic
 * case-insensitive name tie-break.
 */
object DateOrder {

    /**
     * Returns [items] newest-first by the timestamp returned by [at], with a deterministic
     * case-insensitive [name] tie-break (alphabetical) for items with the same timestamp. Does NOT
     * mutate [items] (returns a new list). Empty in → empty out.
     */
    fun <T> newestFirst(items: List<T>, at: (T) -> Long, name: (T) -> String): List<T> =
        items.sortedWith(
            compareByDescending<T> { at(it) }
                .thenBy { name(it).lowercase(Locale.ROOT) },
        )
}
