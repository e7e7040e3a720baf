/*
 * Regex replacement callback that keeps just one rebuilt paragraph across all matches of a
 * replace.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal class FirstShapeParaReplacer(
    private val first: kotlin.jvm.internal.Ref.BooleanRef,
    private val rebuilt: String,
) : kotlin.jvm.functions.Function1<MatchResult, CharSequence> {
    override fun invoke(it: MatchResult): CharSequence {
        // While the shared flag is true, the match takes the rebuilt text and clears the flag.
        // Every later match then returns empty.
        return if (first.element) {
            first.element = false
            rebuilt
        } else {
            ""
        }
    }
}
