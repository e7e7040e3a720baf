/*
 * Replacement callback for graphic frames. A frame holding a table gets each cell rewritten from
 * the assigned texts; any other frame passes through unchanged.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal class GraphicFrameReplacer(
    private val assigned: List<String>,
    private val cursor: kotlin.jvm.internal.Ref.IntRef,
) : kotlin.jvm.functions.Function1<MatchResult, CharSequence> {
    override fun invoke(gf: MatchResult): CharSequence {
        return if (!gf.value.contains("<a:tbl>")) {
            gf.value
        } else {
            // All tables share one cursor, so assigned texts are consumed continuously in match
            // order.
            PptxFill.TC_RE.replace(gf.value, TableCellReplacer(assigned, cursor))
        }
    }
}
