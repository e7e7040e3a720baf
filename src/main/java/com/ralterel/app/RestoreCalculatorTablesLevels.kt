/*
 * Returns a match's first capture group in lowercase; an unmatched optional group gives an empty
 * string.
 */
package com.ralterel.app

import kotlin.text.MatchResult

private object RestoreCalculatorTablesLevels : (MatchResult) -> String {
    override fun invoke(it: MatchResult) = it.groupValues[1].lowercase()
}
