/*
 * Maps a regex match to its whole matched text.
 */
package com.ralterel.app

internal object ShapeXmlExtractor : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String = match.value
}
