/*
 * Replaces a match with a shared-string cell in column A of the given row, pointing at newIdx's
 * value for index.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal class SharedStringCellWriter(
    private val row: Int,
    private val newIdx: HashMap<Int, Int>,
    private val index: Int,
) : (MatchResult) -> CharSequence {
    /**
     * Example: with row 3 and newIdx mapping index 5 to 12, the output is <c r="A3"
     * t="s"><v>12</v></c>.
     */
    override fun invoke(it: MatchResult): CharSequence =
        """<c r="A$row" t="s"><v>${newIdx[index]}</v></c>"""
}
