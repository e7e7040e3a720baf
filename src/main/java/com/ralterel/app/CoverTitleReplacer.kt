/*
 * Regex callback that counts matches through a shared counter and, for the match whose count
 * equals the title slot's shapeIndex, sets its text to fullTitle.
 */
package com.ralterel.app

import kotlin.jvm.internal.Ref

internal class CoverTitleReplacer(
    private val idx: Ref.IntRef,
    private val titleSlot: PptxFill.Slot,
    private val fullTitle: String
) : (MatchResult) -> CharSequence {

    override fun invoke(match: MatchResult): CharSequence {
        idx.element += 1
        return if (idx.element == titleSlot.shapeIndex) {
            HouseFill.PptxForm.setShapeText(match.value, fullTitle)
        } else {
            match.value
        }
    }
}
