/*
 * Rewrites one matched Word table for the target month by trying layouts in a fixed order: a plain
 * grid, then an interleaved grid, then a strip, and finally a generic rewrite.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal class DocxTableRewriter(
    private val year: Int,
    private val month: Int,
    private val sourceMonth: Int?
) : (MatchResult) -> CharSequence {
    override fun invoke(tm: MatchResult): CharSequence {
        // Priority 1: grid table
        val grid = MonthlyPlanFill.docxGrid(tm.value)
        // The first detector that returns non-null wins, so a table docxGrid recognizes is rebuilt
        // as a plain grid even if a later layout would also fit.
        if (grid != null) {
            return MonthlyPlanFill.rebuildDocxGrid(tm.value, grid, year, month)
        }
        // Priority 2: interleaved grid
        val igrid = MonthlyPlanFill.docxInterleavedGrid(tm.value, year, month, sourceMonth)
        if (igrid != null) {
            return MonthlyPlanFill.rebuildDocxInterleavedGrid(tm.value, igrid, year, month)
        }
        // Priority 3: strip table
        val strip = MonthlyPlanFill.docxStrip(tm.value, year, month, sourceMonth)
        return if (strip != null) {
            MonthlyPlanFill.rebuildDocxStrip(tm.value, strip, year, month)
        } else {
            // Priority 4: generic table rewrite
            MonthlyPlanFill.rewriteDocxTable(tm.value, year, month)
        }
    }
}
