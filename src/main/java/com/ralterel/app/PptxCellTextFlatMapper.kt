/*
 * Maps a matched PowerPoint fragment to its paragraph text through pptxParaText.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal object PptxCellTextFlatMapper : (MatchResult) -> CharSequence {
    override fun invoke(c: MatchResult) = MonthlyPlanFill.pptxParaText(c.value)
}
