package com.ralterel.app

/**
 * Descending by range start, since the arguments are swapped.
 */
class IntRangeFirstDescComparator : Comparator<IntRange> {
    override fun compare(o: IntRange, o1: IntRange): Int = compareValues(o1.first, o.first)
}
