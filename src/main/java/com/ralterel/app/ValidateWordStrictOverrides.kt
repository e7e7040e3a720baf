/*
 * Returns a match's first capture group without its first character; an empty capture stays empty.
 */
package com.ralterel.app

import kotlin.text.MatchResult

private object ValidateWordStrictOverrides : (MatchResult) -> String {
    override fun invoke(it: MatchResult) = it.groupValues[1].drop(1)
}
