/*
 * Maps a regex match's whole matched text to cell text via UniversalFill.docxCellText.
 */
package com.ralterel.app

import kotlin.text.MatchResult

private object UniversalFillDetectCalendarGridRowText : (MatchResult) -> String {
    override fun invoke(it: MatchResult): String {
        return UniversalFill.docxCellText(it.value)
    }
}
