package com.ralterel.app

import kotlin.jvm.internal.Ref

/**
 * Rewrites a month-name token to the target month name followed by the year. A name that directly
 * follows `<day> ` is the month half of a `<day> <Month>` date — leave it so the day isn't
 * separated from its name.
 */
internal class MonthNameYearRewriter(
    private val out: Ref.ObjectRef<String>,
    private val targetMonthName: String,
    private val year: Int
) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        // If the month name directly follows a DAY (e.g. "22 August"), adding the year would put it
        // between the day and its month (→ "22 2026 August"). In that case skip adding a year here.
        // Only a preceding `\d{1,2}(st|nd|rd|th)? ` counts, not any previous word.
        val preceding = out.element.substring(0, m.range.first)
        // m.range indexes the text being replaced, so out.element must hold exactly that text for
        // this prefix to line up.
        if (preceding.contains(Regex("(\\d{1,2})(st|nd|rd|th)?\\s+$"))) return m.value
        // Anything after the first space in the match, such as an old year, is dropped and
        // replaced by year.
        return "${MonthlyPlanFill.cased(m.value.substringBefore(' '), targetMonthName)} $year"
    }
}
