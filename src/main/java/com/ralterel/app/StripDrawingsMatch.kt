package com.ralterel.app

import kotlin.jvm.internal.Ref

class StripDrawingsMatch(
    private val had: Ref.BooleanRef,
    private val brand: String?
) : Function1<MatchResult, CharSequence>
{
    /**
     * Only matches containing a drawing or picture set had and are rewritten; others pass through
     * unchanged.
     */
    override fun invoke(m: MatchResult): CharSequence = if (m.value.contains("<w:drawing") || m.value.contains("<w:pict")) {
        had.element = true
        // Pull the text out of the Choice and write it as a plain run; the VML fallback is ignored.
        // With a brand set, scrub it from the text and drop the text if nothing is left.
        val choice = Regex("<mc:Choice[^>]*>(.*?)</mc:Choice>", RegexOption.DOT_MATCHES_ALL).find(m.value)?.groupValues?.get(1)
        val merged = choice?.let { MethodStatementFill.flattenTextboxText(it) }
            ?.let { text -> if (brand == null) text else MethodStatementFill.scrubBrandText(text, brand).takeIf { s -> s.isNotBlank() } }
        // Null merged, from no Choice or brand-only text, removes the match entirely.
        if (merged != null) "<w:t xml:space=\"preserve\">" + MethodStatementFill.escape(merged) + "</w:t>" else ""
    } else m.value
}
