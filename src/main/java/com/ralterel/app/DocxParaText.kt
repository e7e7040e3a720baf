/*
 * Passes the whole matched text to UniversalFill.docxParaText and returns its result.
 */
package com.ralterel.app

internal object DocxParaText : Function1<MatchResult, String> {
    override fun invoke(it: MatchResult): String = UniversalFill.docxParaText(it.value)
}
