/*
 * Returns the text of capture group 1, so the regex must define at least one group.
 */
package com.ralterel.app

object XlsxGroupOneMapper : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence = match.groupValues[1]
}
