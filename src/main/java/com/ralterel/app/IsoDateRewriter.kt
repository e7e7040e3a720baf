/*
 * Rewrites a numeric year-month-day date into the target year and two-digit month, but only for
 * dates in the source month.
 */
package com.ralterel.app

internal class IsoDateRewriter(
    private val sourceMonth: Int?,
    private val lastDay: Int,
    private val year: Int,
    private val tgt2: String
) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val mo = m.groupValues[2].toIntOrNull()
        val day = m.groupValues[3].toIntOrNull()
        // The day is kept as matched, so its zero padding survives, e.g. "05" stays "05".
        return if (mo == sourceMonth && day != null && day <= lastDay)
            "$year-$tgt2-${m.groupValues[3]}" else m.value
    }
}
