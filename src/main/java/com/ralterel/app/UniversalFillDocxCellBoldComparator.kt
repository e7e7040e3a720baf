/*
 * Orders regex matches by start offset, highest first; any element that is not a MatchResult
 * throws ClassCastException.
 */
package com.ralterel.app

private class UniversalFillDocxCellBoldComparator<T> : java.util.Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as kotlin.text.MatchResult).range.first, (a as kotlin.text.MatchResult).range.first)
}
