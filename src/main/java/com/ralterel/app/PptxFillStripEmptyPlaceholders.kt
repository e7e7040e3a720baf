/*
 * Keeps a matched shape if any text run is non-blank after unescaping; otherwise, when it contains
 * "<p:ph", deletes every phRe match from it.
 */
package com.ralterel.app

import kotlin.text.MatchResult
import kotlin.text.Regex

private class PptxFillStripEmptyPlaceholders(private val phRe: Regex) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val body = m.value
        val hasText = PptxFill.TEXT_RE.findAll(body).any { PptxFill.unescape(it.groupValues[1]).isNotBlank() }
        if (hasText) return body
        return if (body.contains("<p:ph")) phRe.replace(body, "") else body
    }
}
