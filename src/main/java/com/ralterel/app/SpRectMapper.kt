/*
 * Maps a matched shape to the Rect that PptxFill.slideRect computes from its text, start offset
 * and group spans, or null when none is found or it lies off-slide.
 */
package com.ralterel.app

internal class SpRectMapper(
    private val spans: List<PptxFill.GroupSpan>,
    private val size: Pair<Long, Long>?
) : (MatchResult) -> PptxFill.Rect? {

    override fun invoke(sp: MatchResult): PptxFill.Rect? {
        val slideRect = PptxFill.slideRect(sp.value, sp.range.first, spans) ?: return null
        if (PptxFill.isOffSlideRect(slideRect, size)) return null
        return slideRect
    }
}
