/*
 * Replaces whatever matched with an r attribute set to the stored row number.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal class XlsxRowNumReplacer(private val newNum: Int) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence = "r=\"$newNum\""
}
