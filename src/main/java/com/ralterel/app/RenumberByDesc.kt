package com.ralterel.app

/** Orders triples by their first component, descending. */
class RenumberByDesc<T> : Comparator<Any?> {
    /**
     * Arguments reversed for descending order; the cast fails unless first is Int.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as Triple<*, *, *>).first as Int, (a as Triple<*, *, *>).first as Int)
}
