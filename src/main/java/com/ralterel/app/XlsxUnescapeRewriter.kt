package com.ralterel.app

/** Decodes the XML entities captured from a text-bearing shared string so the real value can be
 *  edited; it is re-escaped afterwards ([XlsxTextRewriter]). */
internal object XlsxUnescapeRewriter : (MatchResult) -> CharSequence {
    /**
     * The whole match is replaced by the decoded inner text only.
     */
    override fun invoke(it: MatchResult) = MonthlyPlanFill.unescapeXml(it.groupValues[1])
}
