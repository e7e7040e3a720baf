package com.ralterel.app

/**
 * Descending by the start of the range in each triple.
 */
class TripleRangeStartDescComparator : Comparator<Triple<IntRange, *, *>> {
    override fun compare(o: Triple<IntRange, *, *>, o1: Triple<IntRange, *, *>): Int = compareValues(o1.first.first, o.first.first)
}
