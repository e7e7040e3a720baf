/*
 * Orders IntRanges by start ascending; ends are ignored, so equal starts tie.
 */
package com.ralterel.app

class IntRangeFirstComparator : Comparator<IntRange> {
    override fun compare(a: IntRange, b: IntRange): Int = compareValues(a.first, b.first)
}
