/*
 * Scales the number captured in group 1 of a regex match down and writes it back into the matched
 * text.
 */
package com.ralterel.app

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class DocxWidthFixer(private val scale: Double) : Function1<MatchResult, CharSequence> {
    override fun invoke(m: MatchResult): CharSequence {
        val current = m.groupValues[1].toInt()
        // The result drops by at least one unless it is already 1, and never goes below 1: 100 at
        // 0.9 gives 90, 100 at 1.0 gives 99, and 1 stays 1.
        val shrunk = max(1, min((current * scale).roundToInt(), current - 1))
        return m.value.replace(m.groupValues[1], shrunk.toString())
    }
}
