/*
 * Replaces each match with a t element holding the XML-escaped rewritten text.
 */
package com.ralterel.app

internal class XlsxTextRewriter(private val rewritten: String) : (MatchResult) -> CharSequence {
    override fun invoke(it: MatchResult) = "<t>${MonthlyPlanFill.escXml(rewritten)}</t>"
}
