package com.ralterel.app

/** Orders jobs by their insert position, descending. */
class UnmatchedTablesByDesc<T> : Comparator<Any?> {
    /**
     * Descending pos; any element that is not an UnmatchedTableJob throws ClassCastException.
     */
    override fun compare(obj: Any?, obj2: Any?): Int = compareValues(((obj2) as UnmatchedTableJob).pos, ((obj) as UnmatchedTableJob).pos)
}
