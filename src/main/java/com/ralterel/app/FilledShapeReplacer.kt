/*
 * Regex callback that counts shapes through a shared counter and, for counts listed in slotIdx,
 * keeps a shape only if some text run is non-blank.
 */
package com.ralterel.app

import kotlin.jvm.internal.Ref

internal class FilledShapeReplacer(
    private val shapeIdx: Ref.IntRef,
    private val slotIdx: Set<Int>
) : (MatchResult) -> CharSequence {

    override fun invoke(match: MatchResult): CharSequence {
        shapeIdx.element += 1
        if (shapeIdx.element !in slotIdx) return match.value
        // Slot shapes without any visible text are removed
        val filled = PptxFill.TEXT_RE.findAll(match.value).any { m ->
            PptxFill.unescape(m.groupValues[1]).isNotBlank()
        }
        // Returning an empty string removes the whole matched shape from the output.
        return if (filled) match.value else ""
    }
}
