package com.ralterel.app

/** Orders triples by their first component, descending. */
class RebuildContentsByDesc<T> : Comparator<Any?> {
    /**
     * Highest first component sorts first; it must be a boxed Int.
     */
    override fun compare(obj: Any?, obj2: Any?): Int = compareValues(((obj2) as Triple<*, *, *>).first as Int, ((obj) as Triple<*, *, *>).first as Int)
}
