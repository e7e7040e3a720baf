/*
 * Maps a regex match to its cell text from AgnosticFill.docxCellText, trimmed and lowercased.
 */
package com.ralterel.app

object CellsLower : (MatchResult) -> String {
    override fun invoke(it: MatchResult): String =
        AgnosticFill.docxCellText(it.value).trim().lowercase()
}
