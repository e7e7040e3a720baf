package com.ralterel.app

/**
 * Orders pairs by the start of their IntRange, highest first.
 */
private class UniversalFillApplySectionsComparator<T> : java.util.Comparator<Any?> {
    /**
     * The arguments are swapped for descending order, and elements that are not Pairs throw
     * ClassCastException.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as kotlin.Pair<kotlin.ranges.IntRange, *>).first.first, (a as kotlin.Pair<kotlin.ranges.IntRange, *>).first.first)
}
