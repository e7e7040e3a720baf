/*
 * Blanks every text run in a non-placeholder shape whose rect overlaps any slide rect. The rect
 * comes from slideRect, using the shape's match offset and the group spans. Shapes without a rect
 * stay unchanged.
 */
package com.ralterel.app

import kotlin.text.MatchResult

private class PptxFillSuppressOverlappingMasterText(
    private val spans: List<PptxFill.GroupSpan>,
    private val slideRects: List<PptxFill.Rect>,
) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        if (m.value.contains("<p:ph")) return m.value
        val rect = PptxFill.slideRect(m.value, m.range.first, spans) ?: return m.value
        if (slideRects.any { PptxFill.overlaps(rect, it) }) {
            return PptxFill.TEXT_RE.replace(m.value, PptxFillSuppressOverlappingEmptyRun)
        }
        return m.value
    }
}
