/*
 * Replacement callback that swaps each match for its unescaped first capture group, dropping the
 * rest of the match.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal class WatermarkShapeTextUnescaper : kotlin.jvm.functions.Function1<MatchResult, CharSequence> {
    override fun invoke(it: MatchResult): CharSequence {
        return PptxFill.unescape(it.groupValues[1])
    }
}
