/*
 * Sorts int ranges by their first value, highest first; range ends never affect order.
 */
package com.ralterel.app

import kotlin.comparisons.compareValues
import kotlin.ranges.IntRange

    internal class PptxSinglePageRangeDescending<T> : Comparator<IntRange> {
        override fun compare(a: IntRange, b: IntRange) = compareValues(b.first, a.first)
    }
