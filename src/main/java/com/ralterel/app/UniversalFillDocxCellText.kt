/*
 * Turns a matched fragment into paragraph text via UniversalFill.docxParaText, then trims
 * surrounding whitespace.
 */
package com.ralterel.app

import kotlin.text.MatchResult

private object UniversalFillDocxCellText : (MatchResult) -> CharSequence {
    override fun invoke(it: MatchResult): CharSequence {
        return UniversalFill.docxParaText(it.value).trim()
    }
}
