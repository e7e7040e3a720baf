/*
 * Parses capture group 1 as an integer; non-numeric text yields null, and a pattern without groups
 * throws.
 */
package com.ralterel.app

object InsertMaxDocPr : (MatchResult) -> Int? {
    override fun invoke(it: MatchResult): Int? = it.groupValues[1].toIntOrNull()
}
