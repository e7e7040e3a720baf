package com.ralterel.app

/**
 * Ascending by range start. Range ends are ignored.
 */
class IntRangeFirstComparator : Comparator<IntRange> {
    override fun compare(o: IntRange, o1: IntRange): Int = compareValues(o.first, o1.first)
}
