/*
 * Maps a text-run match to its captured content, unescaped by unescapeXmlText.
 */
package com.ralterel.app

import kotlin.text.MatchResult

private object PptxTextSlideText : (MatchResult) -> String {
    override fun invoke(it: MatchResult) = unescapeXmlText(it.groupValues[1])
}
