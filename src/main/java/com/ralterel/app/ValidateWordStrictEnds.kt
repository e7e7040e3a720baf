/*
 * Returns a match's first capture group unchanged, with no case folding or trimming.
 */
package com.ralterel.app

import kotlin.text.MatchResult

private object ValidateWordStrictEnds : (MatchResult) -> String {
    override fun invoke(it: MatchResult) = it.groupValues[1]
}
