/*
 * Maps one text line to a copy of the captured paragraph carrying that line.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal class ParaLineReplacer(
    private val para: MatchResult,
) : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence {
        return PptxFill.setParaText(para.value, it)
    }
}
