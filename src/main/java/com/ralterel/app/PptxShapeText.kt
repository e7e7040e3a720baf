/*
 * Returns the match's first capture group passed through UniversalFill.unesc.
 */
package com.ralterel.app

internal object PptxShapeText : Function1<MatchResult, CharSequence> {
    override fun invoke(it: MatchResult): CharSequence = UniversalFill.unesc(it.groupValues[1])
}
