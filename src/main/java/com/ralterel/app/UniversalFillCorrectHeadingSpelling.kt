package com.ralterel.app

internal object UniversalFillCorrectHeadingSpelling : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val w = m.value
        // Words shorter than five characters pass through, which also guarantees lc[0] exists
        // below.
        if (w.length < 5) return w
        // Keep all-caps initialisms untouched (ISO, WHS, HSR, SFARP, ...).
        if (w.matches(Regex("^[A-Z]{2,5}$"))) return w
        val lc = w.lowercase()
        // Lookups use the lowercased word, so HEADING_WORDS entries must be lowercase to match.
        if (lc in UniversalFill.HEADING_WORDS) return w
        // Inflected forms (plural -s / -ies) are valid-as-written, never corrected into a
        // different word: "Objectives" must not become "Objective".
        if (lc.endsWith("s") && lc.dropLast(1) in UniversalFill.HEADING_WORDS) return w
        if (lc.endsWith("ies") && (lc.dropLast(3) + "y") in UniversalFill.HEADING_WORDS) return w
        // Not a heading word (a person's name, a site, etc). Only correct when EXACTLY ONE word
        // is within one edit of it: an unambiguous, single-error typo of a known heading term.
        var match: String? = null
        var hits = 0
        for (c in UniversalFill.HEADING_WORDS) {
            // Cheap filters run before the edit check: same first letter, and length within one.
            if (c[0] != lc[0]) continue
            if (Math.abs(c.length - lc.length) > 1) continue
            if (UniversalFill.editDistanceOne(lc, c)) { match = c; hits++ }
            if (hits > 1) return w   // ambiguous: leave it alone rather than guess
        }
        // With zero hits the word is returned unchanged.
        var fixed = match ?: return w
        // Preserve the original casing shape: an all-caps heading stays all-caps.
        fixed = if (w.matches(Regex("^[A-Z]+$"))) fixed.uppercase()
                else if (w[0].isUpperCase()) fixed.replaceFirstChar { it.uppercase() }
                else fixed
        return fixed
    }
}
