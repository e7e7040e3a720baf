package com.ralterel.app

// Orders matches by start position, last first
val stabilizeAnchorTablesComparator =
    Comparator<MatchResult> { a, b -> b.range.first.compareTo(a.range.first) }
