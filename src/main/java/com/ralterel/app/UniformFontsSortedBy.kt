/*
 * Orders pairs by their Int second component in ascending order and ignores the first component.
 */
package com.ralterel.app

import kotlin.Pair
import kotlin.comparisons.compareValues

private class UniformFontsSortedBy<T> : Comparator<Pair<T, Int>> {
    override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int = compareValues(a.second, b.second)
}
