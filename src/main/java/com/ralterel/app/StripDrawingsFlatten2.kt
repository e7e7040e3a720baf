/*
 * Regex replacement callback that passes each match, along with the shared flag, the brand and the
 * output reference, to flattenOrDrop.
 */
package com.ralterel.app

import kotlin.jvm.internal.Ref

class StripDrawingsFlatten2(
    private val had: Ref.BooleanRef,
    private val brand: String?,
    private val out: Ref.ObjectRef<String>
) : Function1<MatchResult, CharSequence>
{
    override fun invoke(it: MatchResult): CharSequence = MethodStatementFill.flattenOrDrop(had, brand, out, it)
}
