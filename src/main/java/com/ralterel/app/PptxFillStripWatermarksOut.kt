/*
 * Replaces a matched shape with nothing when PptxFill.isWatermarkShape accepts it; otherwise keeps
 * it.
 */
package com.ralterel.app

import kotlin.text.MatchResult

private object PptxFillStripWatermarksOut : (MatchResult) -> CharSequence {
    override fun invoke(it: MatchResult): CharSequence = if (PptxFill.isWatermarkShape(it.value)) "" else it.value
}
