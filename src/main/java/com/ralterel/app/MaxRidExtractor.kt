/*
 * Reads capture group 1 as an Int and gives null when it isn't a valid integer.
 */
package com.ralterel.app

object MaxRidExtractor : (MatchResult) -> Int? {
    override fun invoke(match: MatchResult): Int? = match.groupValues[1].toIntOrNull()
}
