/*
 * Rewrites matched weekly rows: rows whose parsed number is a key in edited are regenerated, and
 * others stay verbatim.
 */
package com.ralterel.app

class WeeklyRowReplacer(private val shared: ArrayList<String>, private val edited: HashMap<Int, AttachFill.WeeklyRow>) : (MatchResult) -> CharSequence {
    override fun invoke(mr: MatchResult): CharSequence {
        val row = AttachFill.weeklyParseRow(mr.value, shared)
        // A row that fails to parse with shared is kept unchanged.
        return if (row == null || row.num !in edited.keys) mr.value else AttachFill.weeklyRowXml(edited[row.num]!!)
    }
}
