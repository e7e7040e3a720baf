/*
 * Maps a regex match to UniversalFill.docxCellText of its whole matched text.
 */
package com.ralterel.app

internal object ThirdCellText : kotlin.jvm.functions.Function1<kotlin.text.MatchResult, String> {
    override fun invoke(cell: MatchResult): String = UniversalFill.docxCellText(cell.value)
}
