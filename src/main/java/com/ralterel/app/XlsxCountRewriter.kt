/*
 * Replaces each match with a count attribute holding the shared counter's value at call time.
 */
package com.ralterel.app

import kotlin.jvm.internal.Ref

internal class XlsxCountRewriter(private val totalRefs: Ref.IntRef) : (MatchResult) -> CharSequence {
    override fun invoke(it: MatchResult) = "count=\"${totalRefs.element}\""
}
