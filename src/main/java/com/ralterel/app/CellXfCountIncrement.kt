/*
 * Replaces any matched text with a count attribute one above the stored count.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal class CellXfCountIncrement(private val count: Int) : (MatchResult) -> CharSequence {
    override fun invoke(mm: MatchResult): CharSequence = "count=\"${count + 1}\""
}
