package com.ralterel.app

// --------------------------------------------------------------------------------------------
// Auto-match a proposed category name to an existing element.
// --------------------------------------------------------------------------------------------
object CategoryMatch {
    private val STOPWORDS = setOf("safety", "the", "and", "of", "for")

    fun normaliseText(s: String): String =
        s.lowercase().replace(Regex("[^a-z0-9]+"), " ").replace(Regex("\\s+"), " ").trim()

    fun tokens(s: String): Set<String> = normaliseText(s).split(' ')
        .filter { it.isNotEmpty() && it !in STOPWORDS }
        .map { if (it.length > 3 && it.endsWith('s')) it.dropLast(1) else it }
        .toSet()

    /** When the smaller token set is fully contained in the larger, score = max(Jaccard, 0.9);
     *  otherwise score = 0.6 * Jaccard + 0.4 * containment. */
    private fun score(a: Set<String>, b: Set<String>): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        val inter = a.intersect(b).size.toDouble()
        val jaccard = inter / a.union(b).size
        val containment = inter / minOf(a.size, b.size)
        // Example: {fall} vs {fall, protection} scores 0.9; {fall, height} vs {fall, protection}
        // scores 0.6*0.333 + 0.4*0.5 = 0.4.
        return if (containment >= 0.999) maxOf(jaccard, 0.9) else jaccard * 0.6 + containment * 0.4
    }

    /**
     * Compare a proposed category to each element candidate. Returns the winner ONLY when
     * `winnerScore >= 0.6` AND `winnerScore - runnerUpScore >= 0.08`; else null (ambiguous). Tie-safe.
     * A `formatCategory` without tokens → null immediately.
     */
    fun autoMatch(formatCategory: String, elements: List<String> = Vocab.ELEMENTS): String? {
        val fmt = tokens(formatCategory)
        if (fmt.isEmpty()) return null
        var best: String? = null
        var bestScore = 0.0
        var runner = 0.0
        for (element in elements) {
            val s = score(fmt, tokens(element))
            // A strictly higher score demotes the old best to runner-up; an equal score only
            // raises runner, so a tie fails the 0.08 gap.
            if (s > bestScore) { runner = bestScore; bestScore = s; best = element }
            else if (s > runner) runner = s
        }
        return if (bestScore >= 0.6 && bestScore - runner >= 0.08) best else null
    }
}
