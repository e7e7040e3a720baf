/*
 * Maps a match to UniversalFill.docxCellText of its full text, ignoring capture groups.
 */
package com.ralterel.app

internal object DocxWholeValuesCell : Function1<MatchResult, String> {
    override fun invoke(it: MatchResult): String = UniversalFill.docxCellText(it.value)
}
