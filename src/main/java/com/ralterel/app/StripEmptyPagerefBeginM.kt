package com.ralterel.app

import kotlin.text.MatchResult

/** True for matches that start before the given index. */
private class StripEmptyPagerefBeginM(private val idx: Int) : (MatchResult) -> Boolean {
    /**
     * Strict less-than, so a match starting exactly at idx is excluded.
     */
    override fun invoke(it: MatchResult) = it.range.first < idx
}
