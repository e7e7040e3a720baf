package com.ralterel.app

/** Orders triples by their first component, descending. */
class FillHeadersFootersByDesc<T> : Comparator<Any?> {
    /**
     * Swapped operands give descending order; a non-Int first component throws.
     */
    override fun compare(obj: Any?, obj2: Any?): Int = compareValues(((obj2) as Triple<*, *, *>).first as Int, ((obj) as Triple<*, *, *>).first as Int)
}
