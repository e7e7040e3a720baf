/*
 * Rewrites one table cell by handing each paragraph to TableParaReplacer, which shares the
 * caller's text list and cursor.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal class TableCellReplacer(
    private val assigned: List<String>,
    private val cursor: kotlin.jvm.internal.Ref.IntRef,
) : (MatchResult) -> CharSequence {
    override fun invoke(tc: MatchResult): CharSequence {
        return PptxFill.PARA_RE.replace(tc.value, TableParaReplacer(assigned, cursor))
    }
}
