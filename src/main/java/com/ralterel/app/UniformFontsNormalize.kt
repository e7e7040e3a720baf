/*
 * Rebuilds a match with PptxFill.setWeight, passing groups 1 and 2 and "0" as the third argument.
 */
package com.ralterel.app

import kotlin.text.MatchResult

private object UniformFontsNormalize : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        return PptxFill.setWeight(m.groupValues[1], m.groupValues[2], "0")
    }
}
