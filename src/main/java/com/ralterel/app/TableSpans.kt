package com.ralterel.app

import kotlin.text.MatchResult

// Start offset, end offset (exclusive) and text of a matched table.
internal val TableSpans: (MatchResult) -> Triple<Int, Int, String> = { it: MatchResult ->
    Triple(it.range.first, it.range.last + 1, it.value)
}
