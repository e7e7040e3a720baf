package com.ralterel.app

/** Orders triples by their first component, descending. */
class RepairStructuralByDesc<T> : Comparator<Any?> {
    /**
     * Largest first component first; any non-Triple element throws ClassCastException.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as Triple<*, *, *>).first as Int, (a as Triple<*, *, *>).first as Int)
}
