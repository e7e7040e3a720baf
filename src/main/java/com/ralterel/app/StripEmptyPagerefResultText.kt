/*
 * Takes a match's second capture group and returns it passed through AgnosticFill.unesc.
 */
package com.ralterel.app

import kotlin.text.MatchResult

private object StripEmptyPagerefResultText : (MatchResult) -> CharSequence {
    override fun invoke(it: MatchResult) = AgnosticFill.unesc(it.groupValues[2])
}
