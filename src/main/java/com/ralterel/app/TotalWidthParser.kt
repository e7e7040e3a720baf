/*
 * Parses captured group 1 as an Int, returning null when it isn't a valid integer.
 */
package com.ralterel.app

object TotalWidthParser : (MatchResult) -> Int? {
    override fun invoke(it: MatchResult): Int? {
        return it.groupValues[1].toIntOrNull()
    }
}
