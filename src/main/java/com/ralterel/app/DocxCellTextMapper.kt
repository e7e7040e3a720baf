/*
 * Turns a matched Word cell fragment into its text through docxParaText.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal object DocxCellTextMapper : (MatchResult) -> CharSequence {
    override fun invoke(c: MatchResult): CharSequence =
        MonthlyPlanFill.docxParaText(c.value)
}
