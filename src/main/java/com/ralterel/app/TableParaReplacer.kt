/*
 * Fills one table paragraph with the next assigned text and advances the shared cursor.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal class TableParaReplacer(
    private val assigned: List<String>,
    private val cursor: kotlin.jvm.internal.Ref.IntRef,
) : (MatchResult) -> CharSequence {
    override fun invoke(para: MatchResult): CharSequence {
        // A paragraph with no text run keeps its markup and uses up no assigned entry.
        if (!PptxFill.TEXT_RE.containsMatchIn(para.value)) {
            return para.value
        }
        val index = cursor.element
        cursor.element = index + 1
        // A cursor outside the list yields empty text instead of throwing.
        val text: String = if (index >= 0 && index <= assigned.lastIndex) assigned[index] else ""
        // Blank text gives one emptied paragraph. Text "a\nb" gives two paragraphs, both cloned
        // from this one.
        val lines = if (text.isBlank()) listOf("") else text.split("\n")
        return lines.joinToString(separator = "") { ParaLineReplacer(para)(it) }
    }
}
