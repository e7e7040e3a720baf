/*
 * Maps a matched Word fragment to its paragraph text through docxParaText.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal object DocxCellTextFlatMapper : (MatchResult) -> CharSequence {
    override fun invoke(c: MatchResult) = MonthlyPlanFill.docxParaText(c.value)
}
