package com.ralterel.app

/**
 * Keeps the tag's attributes from group 1 but drops its text content.
 */
object BlankedTailReplacer : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence = "<w:t${m.groupValues[1]}></w:t>"
}
