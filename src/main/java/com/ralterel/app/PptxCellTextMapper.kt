/*
 * Converts a matched PowerPoint cell fragment into its text using pptxParaText.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal object PptxCellTextMapper : (MatchResult) -> CharSequence {
    override fun invoke(tMatch: MatchResult): CharSequence = MonthlyPlanFill.pptxParaText(tMatch.value)
}
