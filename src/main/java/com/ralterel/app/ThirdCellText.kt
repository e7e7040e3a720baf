package com.ralterel.app

internal object ThirdCellText : kotlin.jvm.functions.Function1<kotlin.text.MatchResult, String> {
    /**
     * Returns the plain text of the matched cell XML, the same as FirstCellText.
     */
    override fun invoke(p1: kotlin.text.MatchResult): String = com.ralterel.app.UniversalFill.docxCellText(p1.value)
}
