package com.ralterel.app

import kotlin.text.MatchResult

/** Rebuilds a w:t run with company names scrubbed from its text; unchanged runs are kept as they are. */
private object ScrubBuiltText : (MatchResult) -> CharSequence {
    override fun invoke(mr: MatchResult): CharSequence {
        val txt = mr.groupValues[2]
        val scrubbed = GoodPracticeContent.scrubCompanyNames(txt)
        // Group 1 re-inserts the tag's attribute text; unchanged text returns the original match
        // verbatim.
        return if (scrubbed == txt) mr.value else "<w:t${mr.groupValues[1]}>$scrubbed</w:t>"
    }
}
