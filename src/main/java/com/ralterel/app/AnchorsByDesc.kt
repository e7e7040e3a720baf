package com.ralterel.app

// Orders pairs by their second component, descending.
class AnchorsByDesc<T> : Comparator<Any?> {
    /**
     * Sorts by the Int second component, highest first; other types throw.
     */
    override fun compare(obj: Any?, obj2: Any?): Int = compareValues(((obj2) as Pair<*, *>).second as Int, ((obj) as Pair<*, *>).second as Int)
}
