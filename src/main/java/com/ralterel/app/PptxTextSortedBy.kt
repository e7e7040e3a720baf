/*
 * Orders (number, name) pairs by ascending number, so slide 2 precedes slide 10.
 */
package com.ralterel.app

import kotlin.Pair
import kotlin.comparisons.compareValues

private class PptxTextSortedBy<T> : Comparator<Pair<Int, String>> {
    override fun compare(a: Pair<Int, String>, b: Pair<Int, String>): Int = compareValues(a.first, b.first)
}
