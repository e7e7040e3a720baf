/*
 * Turns each match into an empty w:t element, keeping capture group one right after the tag name.
 */
package com.ralterel.app

import kotlin.text.MatchResult

private object UniversalFillBlankedTail : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        return "<w:t" + m.groupValues[1] + "></w:t>"
    }
}
