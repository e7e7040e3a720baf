/*
 * Rewrites a count attribute by keeping capture group 1 and appending the total of siCount and
 * appendedCount.
 */
package com.ralterel.app

import kotlin.jvm.internal.Ref
import kotlin.text.MatchResult

internal class SharedStringCount(
    private val siCount: Int,
    private val appendedCount: Ref.IntRef,
) : (MatchResult) -> CharSequence {
    /**
     * appendedCount is read when each match is replaced, so siCount 10 with 2 appended gives 12.
     */
    override fun invoke(m: MatchResult): CharSequence = m.groupValues[1] + (siCount + appendedCount.element) + "\""
}
