package com.ralterel.app

import kotlin.Pair

// Orders pairs by their second value, highest first.
internal val PairSecondDescending2 = Comparator<Pair<*, Int>> { a, b -> compareValues(b.second, a.second) }
