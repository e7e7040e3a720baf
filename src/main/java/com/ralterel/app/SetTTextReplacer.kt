/*
 * Regex replacer: the first match gets the escaped text in a space-preserving w:t, later ones an
 * empty w:t.
 */
package com.ralterel.app

import kotlin.jvm.internal.Ref
import kotlin.text.MatchResult

internal class SetTTextReplacer(private val first: Ref.BooleanRef, private val text: String) : (MatchResult) -> CharSequence {
    override fun invoke(result: MatchResult): CharSequence {
        return if (first.element) {
            // Clearing the shared flag blanks every later match.
            first.element = false
            "<w:t xml:space=\"preserve\">" + JsaFill.esc(text) + "</w:t>"
        } else "<w:t></w:t>"
    }
}
