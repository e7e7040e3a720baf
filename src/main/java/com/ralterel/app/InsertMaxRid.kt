/*
 * Reads capture group 1 as an Int, or null if it is not a number; group 1 must exist.
 */
package com.ralterel.app

object InsertMaxRid : (MatchResult) -> Int? {
    override fun invoke(it: MatchResult): Int? = it.groupValues[1].toIntOrNull()
}
