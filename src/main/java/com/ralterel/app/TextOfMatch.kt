/*
 * Returns a match's first capture group after running it through DrillRecordFill.unescape.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal object TextOfMatch : (MatchResult) -> CharSequence {
    override fun invoke(it: MatchResult) = DrillRecordFill.unescape(it.groupValues[1])
}
