package com.ralterel.app

/** Orders triples by their first component, descending. */
class RebuildContentsByDesc<T> : Comparator<Any?> {
    /**
     * Highest first component sorts first; it must be a boxed Int.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as Triple<*, *, *>).first as Int, (a as Triple<*, *, *>).first as Int)
}
