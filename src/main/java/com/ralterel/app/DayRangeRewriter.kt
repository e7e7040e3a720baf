package com.ralterel.app

/**
 * Rewrites a match `DAY SEP …` → `DAY SEP TGT SEP YEAR`, keeping the day and separator and
 * putting in the two-digit target month and the year. Days past the target month's end stay as they are.
 */
internal class DayRangeRewriter(
    private val lastDay: Int,
    private val tgt2: String,
    private val year: Int
) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val day = m.groupValues[1].toIntOrNull() ?: return m.value
        // The separator is reused on both sides, e.g. day "5", separator "." and tgt2 "03" give
        // "5.03." and then the year.
        return if (day > lastDay) m.value else m.groupValues[1] + m.groupValues[2] + tgt2 + m.groupValues[2] + year
    }
}
