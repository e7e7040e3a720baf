/*
 * Maps a matched group to a Rect built from its first OFF_RE offset and EXT_RE extent, or null
 * when either is missing.
 */
package com.ralterel.app

internal class GfRectMapper(
    private val size: Pair<Long, Long>?
) : (MatchResult) -> PptxFill.Rect? {

    override fun invoke(group: MatchResult): PptxFill.Rect? {
        val off = PptxFill.OFF_RE.find(group.value) ?: return null
        val ext = PptxFill.EXT_RE.find(group.value) ?: return null
        val rect = PptxFill.Rect(
            off.groupValues[1].toLong(), off.groupValues[2].toLong(),
            ext.groupValues[1].toLong(), ext.groupValues[2].toLong()
        )
        // A rect that isOffSlideRect flags for the given size becomes null.
        return if (PptxFill.isOffSlideRect(rect, size)) null else rect
    }
}
