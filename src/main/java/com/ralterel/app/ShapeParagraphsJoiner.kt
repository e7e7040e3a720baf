/*
 * Gives a paragraph's plain text: every TEXT_RE capture, unescaped and concatenated with no
 * separator.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal object ShapeParagraphsJoiner : kotlin.jvm.functions.Function1<MatchResult, String> {
    override fun invoke(p: MatchResult): String {
        return PptxFill.TEXT_RE.findAll(p.value).map(UnescapeGroupOne).joinToString("")
    }
}
