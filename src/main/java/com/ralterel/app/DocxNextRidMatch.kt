/*
 * Parses a match's first capture group as an Int, giving null when non-numeric.
 */
package com.ralterel.app

internal object DocxNextRidMatch : Function1<MatchResult, Int?> {
    override fun invoke(it: MatchResult): Int? = it.groupValues[1].toIntOrNull()
}
