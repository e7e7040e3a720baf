/*
 * Replaces each match with uniqueCount set to newSi's size at call time.
 */
package com.ralterel.app

internal class XlsxUniqueCountRewriter(private val newSi: ArrayList<String>) : (MatchResult) -> CharSequence {
    override fun invoke(it: MatchResult) = "uniqueCount=\"${newSi.size}\""
}
