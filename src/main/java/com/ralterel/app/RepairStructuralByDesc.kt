package com.ralterel.app

/** Orders triples by their first component, descending. */
class RepairStructuralByDesc<T> : Comparator<Any?> {
    /**
     * Largest first component first; any non-Triple element throws ClassCastException.
     */
    override fun compare(obj: Any?, obj2: Any?): Int = compareValues(((obj2) as Triple<*, *, *>).first as Int, ((obj) as Triple<*, *, *>).first as Int)
}
