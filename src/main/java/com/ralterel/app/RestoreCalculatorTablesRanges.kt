/*
 * Turns a regex match into a pair of its first two capture groups, in order.
 */
package com.ralterel.app

import kotlin.Pair
import kotlin.text.MatchResult

private object RestoreCalculatorTablesRanges : (MatchResult) -> Pair<String, String> {
    override fun invoke(it: MatchResult) = it.groupValues[1] to it.groupValues[2]
}
