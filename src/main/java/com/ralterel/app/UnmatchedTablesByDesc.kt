package com.ralterel.app

/** Orders jobs by their insert position, descending. */
class UnmatchedTablesByDesc<T> : Comparator<Any?> {
    /**
     * Descending pos; any element that is not an UnmatchedTableJob throws ClassCastException.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as UnmatchedTableJob).pos, (a as UnmatchedTableJob).pos)
}
