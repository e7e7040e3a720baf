package com.ralterel.app

import kotlin.text.MatchResult

/**
 * The flag must be fresh per paragraph, since one set flag empties every later run.
 */
internal class ParaRunReplacer(
    private val used: kotlin.jvm.internal.Ref.BooleanRef,
    private val line: String,
) : (MatchResult) -> CharSequence {
    override fun invoke(it: MatchResult): CharSequence {
        // Only the first run gets the line text; later runs are emptied
        return if (!used.element) {
            used.element = true
            "<a:t>" + PptxFill.escape(PptxFill.stripMarkdown(line)) + "</a:t>"
        } else {
            "<a:t></a:t>"
        }
    }
}
