/*
 * Turns a regex match into paragraph text through AgnosticFill.docxParaText, with no further
 * trimming.
 */
package com.ralterel.app

object FillHeadersFootersPlainText : (MatchResult) -> CharSequence {
    override fun invoke(it: MatchResult): CharSequence = AgnosticFill.docxParaText(it.value)
}
