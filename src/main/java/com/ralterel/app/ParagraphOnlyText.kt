/*
 * Yields a match's first capture group, discarding the rest of the matched text.
 */
package com.ralterel.app

internal object ParagraphOnlyText : Function1<MatchResult, CharSequence> {
    override fun invoke(it: MatchResult): CharSequence = it.groupValues[1]
}
