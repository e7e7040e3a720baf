/*
 * Replacement function for a regex pass; each match and the shared flag, brand and output holders
 * go to flattenOrDrop.
 */
package com.ralterel.app

import kotlin.jvm.internal.Ref

class StripDrawingsFlatten3(
    private val had: Ref.BooleanRef,
    private val brand: String?,
    private val out: Ref.ObjectRef<String>
) : Function1<MatchResult, CharSequence>
{
    override fun invoke(it: MatchResult): CharSequence = MethodStatementFill.flattenOrDrop(had, brand, out, it)
}
