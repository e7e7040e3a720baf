/*
 * Returns a match's start index, for use as a sort key.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal class GroupSpansClosesKey : kotlin.jvm.functions.Function1<MatchResult, Int> {
    override fun invoke(it: MatchResult): Int {
        return it.range.first
    }
}
