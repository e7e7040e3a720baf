/*
 * The first <w:t> match seen while the shared flag is set gets escaped newText and clears the
 * flag, and later matches become empty <w:t> elements that keep their attributes.
 */
package com.ralterel.app

internal class PlainTextRun(
    private val first: kotlin.jvm.internal.Ref.BooleanRef,
    private val newText: String
) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence = if (first.element) {
        first.element = false
        var attrs = m.groupValues[1]
        // Adding xml:space="preserve" keeps leading or trailing spaces in newText.
        if (attrs.contains("xml:space")==false) attrs = attrs + " xml:space=\"preserve\""
        "<w:t${attrs}>" + UniversalFill.esc(newText) + "</w:t>"
    } else {
        "<w:t${m.groupValues[1]}></w:t>"
    }
}
