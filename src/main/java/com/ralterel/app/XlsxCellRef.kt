package com.ralterel.app

/** Renumber a data row's cell refs to the new row number. */
internal class XlsxCellRef(private val newR: Int) : Function1<MatchResult, CharSequence> {
    /**
     * The match must end after the old row digits; for example, group 1 "B" with newR 3 gives B3.
     */
    override fun invoke(m: MatchResult): CharSequence = "<c r=\"${m.groupValues[1]}$newR"
}
