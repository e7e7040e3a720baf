package com.ralterel.app

import kotlin.text.MatchResult

// Unescapes the text captured by the first group of a slide paragraph match.
internal val PptxSlotParasText: (MatchResult) -> CharSequence = { m: MatchResult -> UniversalFill.unesc(m.groupValues[1]) }
