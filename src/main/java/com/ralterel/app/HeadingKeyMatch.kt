/*
 * Tests a key against a sample outline first through headingKeyMatchesSample, then by substring
 * containment in either direction with headingNorms, then by shared longer words.
 */
package com.ralterel.app

internal class HeadingKeyMatch(
    private val outline: com.ralterel.app.UniversalFill.SampleOutline,
    private val headingNorms: List<String>
) : kotlin.jvm.functions.Function1<String, Boolean> {
    override fun invoke(key: String): Boolean {
        if (outline.headings.any { com.ralterel.app.UniversalFill.headingKeyMatchesSample(key, it.text) }) return true
        val k = key.lowercase().trim()
        // Blank keys are rejected here, because contains("") would make every headingNorms entry
        // match.
        if (k.isEmpty()) return false
        if (headingNorms.any { hn -> hn.contains(k) || k.contains(hn) }) return true
        // Fall back to sharing any word of at least four characters
        val kw = k.split(Regex("[^a-z0-9]+")).filter { it.length >= 4 }
        return headingNorms.any { hn ->
            hn.split(Regex("[^a-z0-9]+")).filter { it.length >= 4 }.any { hw -> hw in kw }
        }
    }
}
