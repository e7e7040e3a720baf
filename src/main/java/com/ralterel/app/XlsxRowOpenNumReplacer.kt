/*
 * Swaps the matched text for an r attribute holding the new row number.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal class XlsxRowOpenNumReplacer(private val newNum: Int) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence = "r=\"$newNum\""
}
