/*
 * Rewrites a series of a:t run matches so that only the first one carries the escaped new text and
 * the rest come out empty. The shared BooleanRef decides which call is first, so it must start
 * true, and it stays false after that first call.
 */
package com.ralterel.app

import kotlin.jvm.internal.Ref

internal class PptxParaTextOnce(
        private val first: Ref.BooleanRef,
        private val newText: String,
    ) : Function1<MatchResult, CharSequence> {
        override fun invoke(m: MatchResult): CharSequence =
            if (first.element) {
                first.element = false
                "<a:t xml:space=\"preserve\">${UniversalFill.esc(newText)}</a:t>"
            } else {
                "<a:t></a:t>" // blank every later run
            }
    }
