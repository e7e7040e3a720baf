package com.ralterel.app

/** Grid column width in twips, converted to points. */
object GridWidthParser : Function1<MatchResult, Double> {
    /**
     * A twip is 1/20 pt, so "2880" gives 144.0; non-digit input throws.
     */
    override fun invoke(m: MatchResult): Double = m.groupValues[1].toInt() / 20.0
}
