/*
 * Returns UniversalFill.docxCellText of a regex match's whole matched value.
 */
package com.ralterel.app

internal object NinthCellText : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = UniversalFill.docxCellText(m.value)
}
