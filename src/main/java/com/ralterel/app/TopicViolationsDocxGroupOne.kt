/*
 * Yields capture group 1 of each match; patterns without groups throw.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal class TopicViolationsDocxGroupOne : (MatchResult) -> CharSequence {
    override fun invoke(it: MatchResult) = it.groupValues[1]
}
