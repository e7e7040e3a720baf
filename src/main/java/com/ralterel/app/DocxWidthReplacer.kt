package com.ralterel.app

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Rewrites a cell width scaled down, always at least one unit smaller and never below 1. */
class DocxWidthReplacer(private val scale: Double) : Function1<MatchResult, CharSequence> {
    override fun invoke(m: MatchResult): CharSequence {
        val w = m.groupValues[1].toInt()
        // Capping at w - 1 forces a decrease even when rounding keeps w, e.g. 100 at 0.999 gives
        // 99.
        val shrunk = max(1, min((w * scale).roundToInt(), w - 1))
        // Group 2 carries the tag's remaining attributes through unchanged.
        return "<w:tcW w:w=\"$shrunk\"" + m.groupValues[2] + "/>"
    }
}
