/*
 * Replaces each matched text run with an empty <a:t></a:t> element.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal object PptxFillSuppressOverlappingEmptyRunOut : (MatchResult) -> CharSequence {
    override fun invoke(it: MatchResult): CharSequence = "<a:t></a:t>"
}
