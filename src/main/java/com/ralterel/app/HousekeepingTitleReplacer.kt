/*
 * Builds a replacement dc:title element for any regex match; the match itself is ignored.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal class HousekeepingTitleReplacer(
    private val footerDate: String,
) : (MatchResult) -> CharSequence {
    /**
     * Only the footer date passes through ReportBuilder.escape, because the fixed text is already
     * escaped as &amp;.
     */
    override fun invoke(m: MatchResult): CharSequence =
        "<dc:title>Material &amp; Housekeeping Issues - ${ReportBuilder.escape(footerDate)}" +
            "</dc:title>"
}
