/*
 * Returns capture group 1 of a match, unescaped via PptxFill.unescape.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal object UnescapeGroupOne : (MatchResult) -> String {
    override fun invoke(it: MatchResult): String {
        return PptxFill.unescape(it.groupValues[1])
    }
}
