package com.ralterel.app

import kotlin.text.MatchResult

// Orders matches by start offset, last match first.
internal val MatchFirstDescending = Comparator<MatchResult> { a, b -> compareValues(b.range.first, a.range.first) }
