package com.ralterel.app

import kotlin.jvm.internal.Ref
import kotlin.text.MatchResult

internal class DocxParaTextReplacer(
    private val idx: Ref.IntRef,
    private val target: Int,
    private val newText: String
) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        // The counter is shared and advances on every w:t, so only the target-th match, counted
        // from zero, gets newText.
        return if (idx.element++ == target) {
            var attrs = m.groupValues[1]
            if (!attrs.contains("xml:space")) attrs += " xml:space=\"preserve\""
            // & is escaped first so the &lt; and &gt; added after it are not escaped twice.
            val safe = newText
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            "<w:t$attrs>$safe</w:t>"
        } else {
            // Empty every other w:t of the paragraph
            "<w:t${m.groupValues[1]}></w:t>"
        }
    }
}
