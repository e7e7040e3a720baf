/*
 * Maps a match to its first capture group with XML escapes undone.
 */
package com.ralterel.app

internal object FurnitureTextExtractor : (MatchResult) -> String {
    override fun invoke(m: MatchResult) = PptxFill.unescape(m.groupValues[1])
}
