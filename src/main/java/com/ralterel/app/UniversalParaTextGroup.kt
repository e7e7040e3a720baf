/*
 * Returns UniversalFill.unesc of a match's second capture group, so the pattern needs at least two
 * groups.
 */
package com.ralterel.app

internal object UniversalParaTextGroup : kotlin.jvm.functions.Function1<kotlin.text.MatchResult, CharSequence> {
    override fun invoke(match: MatchResult): CharSequence = UniversalFill.unesc(match.groupValues[2])
}
