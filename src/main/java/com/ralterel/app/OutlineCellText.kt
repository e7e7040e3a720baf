/*
 * Returns UniversalFill.outlineParaText of the whole match, trimmed of surrounding whitespace.
 */
package com.ralterel.app

internal object OutlineCellText : Function1<MatchResult, CharSequence> {
    override fun invoke(it: MatchResult): CharSequence = UniversalFill.outlineParaText(it.value).trim()
}
