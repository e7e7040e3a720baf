/*
 * Orders IntRanges by start descending; ends are ignored, so equal starts tie.
 */
package com.ralterel.app

class IntRangeFirstDescComparator : Comparator<IntRange> {
    override fun compare(a: IntRange, b: IntRange): Int = compareValues(b.first, a.first)
}
