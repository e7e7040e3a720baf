package com.ralterel.app

/** Orders triples by their first component, descending. */
class RenumberByDesc<T> : Comparator<Any?> {
    /**
     * Arguments reversed for descending order; the cast fails unless first is Int.
     */
    override fun compare(obj: Any?, obj2: Any?): Int = compareValues(((obj2) as Triple<*, *, *>).first as Int, ((obj) as Triple<*, *, *>).first as Int)
}
