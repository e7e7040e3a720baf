package com.ralterel.app

/** Orders triples by their first component, descending. */
class FillHeadersFootersByDesc<T> : Comparator<Any?> {
    /**
     * Swapped operands give descending order; a non-Int first component throws.
     */
    override fun compare(left: Any?, right: Any?): Int = compareValues((right as Triple<*, *, *>).first as Int, (left as Triple<*, *, *>).first as Int)
}
