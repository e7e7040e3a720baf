/*
 * Regex transform that returns the whole matched text, not a group.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal class RowCellValue : (MatchResult) -> String {
    override fun invoke(it: MatchResult) = it.value
}
