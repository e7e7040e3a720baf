/*
 * Keeps capture group 1 and appends the date; a null date appends nothing.
 */
package com.ralterel.app

class HeaderDateReplacer(private val dateValue: String?) : (MatchResult) -> CharSequence {
    override fun invoke(mr: MatchResult): CharSequence = mr.groupValues[1] + (dateValue ?: "")
}
