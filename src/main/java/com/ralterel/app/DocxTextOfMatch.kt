/*
 * Returns UniversalFill.docxParaText applied to the full matched text of a regex match.
 */
package com.ralterel.app

internal object DocxTextOfMatch : kotlin.jvm.functions.Function1<kotlin.text.MatchResult, String> {
    override fun invoke(match: kotlin.text.MatchResult): String = com.ralterel.app.UniversalFill.docxParaText(match.value)
}
