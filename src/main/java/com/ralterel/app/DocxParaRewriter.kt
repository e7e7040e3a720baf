/*
 * Rewrites a matched Word paragraph's text for the target year and month.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal class DocxParaRewriter(
    private val year: Int,
    private val month: Int,
    private val sourceMonth: Int?
) : (MatchResult) -> CharSequence {
    override fun invoke(pm: MatchResult): CharSequence {
        val text = MonthlyPlanFill.docxParaText(pm.value)
        val newText = MonthlyPlanFill.rewriteText(text, year, month, sourceMonth)
        // When rewriteText changes nothing, the original paragraph XML is returned as is.
        return if (newText == text) pm.value else MonthlyPlanFill.docxParaWithText(pm.value, newText)
    }
}
