/*
 * Gives the trimmed, lowercased cell text of a matched fragment, using AgnosticFill.docxCellText.
 */
package com.ralterel.app

object HeadTextsLower : (MatchResult) -> String {
    override fun invoke(it: MatchResult): String =
        AgnosticFill.docxCellText(it.value).trim().lowercase()
}
