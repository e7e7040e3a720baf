/*
 * Replaces a match with an r attribute carrying the inserted row's new number.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal class XlsxInsertedRowNumReplacer(private val newNum: Int) : (MatchResult) -> CharSequence {
    override fun invoke(mm: MatchResult): CharSequence = "r=\"$newNum\""
}
