/*
 * Passes the whole matched text to UniversalFill.docxCellText and returns its result.
 */
package com.ralterel.app

internal object DocxCellText : Function1<MatchResult, String> {
    override fun invoke(it: MatchResult): String = UniversalFill.docxCellText(it.value)
}
