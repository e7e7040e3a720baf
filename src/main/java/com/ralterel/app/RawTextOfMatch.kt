/*
 * Returns a regex match's first capture group text for joining.
 */
package com.ralterel.app

private object RawTextOfMatch : ((MatchResult) -> CharSequence) {
    override fun invoke(match: MatchResult): CharSequence = match.groupValues[1]
}
