/*
 * Extracts a match's cell text with AgnosticFill.docxCellText, trimmed but keeping its original
 * case.
 */
package com.ralterel.app

object RowCellText : (MatchResult) -> String {
    override fun invoke(it: MatchResult): String =
        AgnosticFill.docxCellText(it.value).trim()
}
