/*
 * Replacement callback that keeps only the match's first capture group.
 */
package com.ralterel.app

internal object CarrierTextGroup : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult) = match.groupValues[1]
}
