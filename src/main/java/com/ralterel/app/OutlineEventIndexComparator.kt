package com.ralterel.app

// Orders outline events by index, lowest first.
internal val OutlineEventIndexComparator = Comparator<Ev> { a, b -> compareValues(a.index, b.index) }
