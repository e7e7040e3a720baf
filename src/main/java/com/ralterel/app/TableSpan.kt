package com.ralterel.app

// Span of a match as (start, exclusive end)
val TableSpan = { m: MatchResult -> m.range.first to m.range.last + 1 }
