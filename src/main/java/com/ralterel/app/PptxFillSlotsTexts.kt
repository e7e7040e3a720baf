/*
 * Maps a match to its first captured group, unescaped by PptxFill.unescape.
 */
package com.ralterel.app

import kotlin.text.MatchResult

private object PptxFillSlotsTexts : (MatchResult) -> String {
    override fun invoke(it: MatchResult): String = PptxFill.unescape(it.groupValues[1])
}
