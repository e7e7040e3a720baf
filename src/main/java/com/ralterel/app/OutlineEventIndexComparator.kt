package com.ralterel.app

// Orders outline events by index, lowest first.
internal val OutlineEventIndexComparator = Comparator<OutlineEvent> { a, b -> compareValues(a.index, b.index) }
