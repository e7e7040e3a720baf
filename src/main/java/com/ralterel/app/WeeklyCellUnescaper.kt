/*
 * Replaces the whole match with the unescaped capture group 2 and drops group 1.
 */
package com.ralterel.app

object WeeklyCellUnescaper : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence = AttachFill.unesc(match.groupValues[2])
}
