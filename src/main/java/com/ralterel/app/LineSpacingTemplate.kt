/*
 * Replaces each match with the same fixed line-spacing element, whatever the match held.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal object LineSpacingTemplate : (MatchResult) -> CharSequence {
    override fun invoke(it: MatchResult): CharSequence {
        return "<a:lnSpc><a:spcPct val=\"100000\"/></a:lnSpc>"
    }
}
