/*
 * Replaces each TEXT_RE match inside the matched shape with an empty text tag.
 */
package com.ralterel.app

internal object BlankConnectorReplacer : (MatchResult) -> CharSequence {
    override fun invoke(shape: MatchResult) =
        PptxFill.TEXT_RE.replace(shape.value, BlankConnectorTagReplacer)
}
