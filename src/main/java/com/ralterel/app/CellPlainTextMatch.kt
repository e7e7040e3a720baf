/*
 * Returns a regex match's first capture group, usable as a joinToString transform.
 */
package com.ralterel.app

private object CellPlainTextMatch : ((MatchResult) -> CharSequence) {
    override fun invoke(match: MatchResult): CharSequence = match.groupValues[1]
}
