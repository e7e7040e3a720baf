/*
 * Replaces any match with an r attribute set to the stored cell reference.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal class XlsxCellRefReplacer(private val ref: String) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence = "r=\"$ref\""
}
