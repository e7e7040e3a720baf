package com.ralterel.app

/** Unescaped text of one matched text run. */
private object DocxParaTextMatch : (MatchResult) -> CharSequence {
    /**
     * Group 2 holds the escaped run text, and group 1 is not used here.
     */
    override fun invoke(it: MatchResult) = AgnosticFill.unesc(it.groupValues[2])
}
