/*
 * Regex replacer that deletes each match and sets the shared flag.
 */
package com.ralterel.app

import kotlin.jvm.internal.Ref

class StripDrawingsDrop(
    private val had: Ref.BooleanRef
) : Function1<MatchResult, CharSequence>
{
    override fun invoke(it: MatchResult): CharSequence {
        had.element = true
        return ""
    }
}
