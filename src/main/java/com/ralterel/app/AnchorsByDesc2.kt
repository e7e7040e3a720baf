package com.ralterel.app

/** Orders pairs by their second component, descending. */
class AnchorsByDesc2<T> : Comparator<Any?> {
    /**
     * Reversed compareValues gives descending second component; it must be an Int.
     */
    override fun compare(obj: Any?, obj2: Any?): Int = compareValues(((obj2) as Pair<*, *>).second as Int, ((obj) as Pair<*, *>).second as Int)
}
