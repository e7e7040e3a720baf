/*
 * Replaces a match with an empty w:t element, keeping captured group 1 as its attributes.
 */
package com.ralterel.app

object BlankedTailReplacer : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        return "<w:t${m.groupValues[1]}></w:t>"
    }
}
