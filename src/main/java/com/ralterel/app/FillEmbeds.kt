/*
 * Returns the text of a match's first capture group, unchanged.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal object FillEmbeds : (MatchResult) -> String {
    override fun invoke(it: MatchResult) = it.groupValues[1]
}
