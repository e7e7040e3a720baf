package com.ralterel.app

// Orders pairs by their second component, descending.
class AnchorsByDesc<T> : Comparator<Any?> {
    /**
     * Sorts by the Int second component, highest first; other types throw.
     */
    override fun compare(left: Any?, right: Any?): Int = compareValues((right as Pair<*, *>).second as Int, (left as Pair<*, *>).second as Int)
}
