/*
 * Unescapes the match's second capture group through UniversalFill.outlineUnesc; group one is
 * ignored.
 */
package com.ralterel.app

internal object OutlineParaText : Function1<MatchResult, CharSequence> {
    override fun invoke(it: MatchResult): CharSequence = UniversalFill.outlineUnesc(it.groupValues[2])
}
