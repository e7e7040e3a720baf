/*
 * Lowercases a match's first capture group; an unmatched optional group yields an empty string.
 */
package com.ralterel.app

import kotlin.text.MatchResult

private object ValidateWordStrictDefaults : (MatchResult) -> String {
    override fun invoke(it: MatchResult) = it.groupValues[1].lowercase()
}
