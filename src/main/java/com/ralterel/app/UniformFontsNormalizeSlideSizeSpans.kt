/*
 * Turns an indexed match into (start, inclusive end, index). For example, a match at 10..25 with
 * index 2 gives (10, 25, 2).
 */
package com.ralterel.app

import kotlin.Triple
import kotlin.text.MatchResult

private object UniformFontsNormalizeSlideSizeSpans : (Int, MatchResult) -> Triple<Int, Int, Int> {
    override fun invoke(index: Int, match: MatchResult): Triple<Int, Int, Int> {
        return Triple(match.range.first, match.range.last, index)
    }
}
