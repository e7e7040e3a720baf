/*
 * Orders range-keyed pairs by descending range start; for example, a pair starting at 40 precedes
 * one starting at 10.
 */
package com.ralterel.app

import kotlin.ranges.IntRange

internal class PartitionSlideByRangeDescending : Comparator<Pair<IntRange, *>> {
    override fun compare(lhs: Pair<IntRange, *>, rhs: Pair<IntRange, *>): Int {
        return compareValues(rhs.first.first, lhs.first.first)
    }
}
