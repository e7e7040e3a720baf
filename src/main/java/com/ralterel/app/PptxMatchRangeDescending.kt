/*
 * Sorts matches by start offset, highest first: starts 7, 40, 15 order as 40, 15, 7.
 */
package com.ralterel.app

import kotlin.comparisons.compareValues

internal class PptxMatchRangeDescending<T> : Comparator<MatchResult> {
        override fun compare(a: MatchResult, b: MatchResult) = compareValues(b.range.first, a.range.first)
    }
