/*
 * Returns UniversalFill.docxCellText applied to the whole matched text of a regex match.
 */
package com.ralterel.app

internal object FirstCellText : kotlin.jvm.functions.Function1<kotlin.text.MatchResult, String> {
    override fun invoke(match: kotlin.text.MatchResult): String = com.ralterel.app.UniversalFill.docxCellText(match.value)
}
