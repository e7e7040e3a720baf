/*
 * Writes all of newText into the first matched w:t and empties every later one in the same pass.
 */
package com.ralterel.app

import kotlin.jvm.internal.Ref

private class PlainTextReplacer(
    private val first: Ref.BooleanRef,
    private val newText: String,
) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        // The flag is shared across calls; if it starts false, every match comes out empty.
        return if (first.element) {
            first.element = false
            // Adds xml:space="preserve" when absent so leading and trailing spaces in newText are
            // kept.
            var attrs = m.groupValues[1]; if (!attrs.contains("xml:space")) attrs += " xml:space=\"preserve\""
            "<w:t$attrs>${AgnosticFill.esc(newText)}</w:t>"
        } else "<w:t${m.groupValues[1]}></w:t>"
    }
}
