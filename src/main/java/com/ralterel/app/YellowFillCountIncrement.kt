/*
 * Writes a count attribute one higher than the stored count in place of the match.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal class YellowFillCountIncrement(private val count: Int) : (MatchResult) -> CharSequence {
    override fun invoke(mm: MatchResult): CharSequence = "count=\"${count + 1}\""
}
