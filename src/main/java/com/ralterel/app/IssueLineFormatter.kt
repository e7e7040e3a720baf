/*
 * Formats each issue as a dash-led "location: detail" line, fitting a joinToString transform.
 */
package com.ralterel.app

object IssueLineFormatter : Function1<OverflowMeasure.OverflowIssue, CharSequence> {
    override fun invoke(it: OverflowMeasure.OverflowIssue): CharSequence = "- ${it.location}: ${it.detail}"
}
