/*
 * Returns a match's first capture group; the pattern must define one.
 */
package com.ralterel.app

private object ConsolidateCellTextMatch : ((MatchResult) -> CharSequence) {
    override fun invoke(match: MatchResult): CharSequence = match.groupValues[1]
}
