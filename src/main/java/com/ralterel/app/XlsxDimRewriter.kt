/*
 * Puts dim in place of the first captured group, replacing every occurrence inside the match.
 */
package com.ralterel.app

internal class XlsxDimRewriter(private val dim: String) : (MatchResult) -> CharSequence {
    override fun invoke(dm: MatchResult): CharSequence = dm.value.replace(dm.groupValues[1], dim)
}
