/*
 * Replaces a match with its first captured group, dropping the rest.
 */
package com.ralterel.app

import kotlin.text.MatchResult

private object PptxFillStripMarkdownGroup : (MatchResult) -> CharSequence { override fun invoke(it: MatchResult) = it.groupValues[1] }
