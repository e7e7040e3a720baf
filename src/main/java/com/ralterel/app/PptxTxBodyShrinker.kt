package com.ralterel.app

import kotlin.math.roundToInt

/** Scales a run's font size (sz, in hundredths of a point) down, never below 800. */
class PptxTxBodyShrinker(private val scale: Double) : Function1<MatchResult, CharSequence> {
    override fun invoke(m: MatchResult): CharSequence {
        val sz = m.groupValues[3].toInt()
        // At or below 800 (8 pt) the tag is returned unchanged.
        if (sz <= 800) return m.value
        var newSz = (sz * scale).roundToInt()
        // Rounding can keep the size, e.g. 1000 at 0.9999 rounds to 1000; this forces 999.
        if (newSz >= sz) newSz = sz - 1
        newSz = if (newSz < 800) 800 else newSz
        return "<a:" + m.groupValues[1] + m.groupValues[2] + " sz=\"$newSz\"" + m.groupValues[4] + ">"
    }
}
