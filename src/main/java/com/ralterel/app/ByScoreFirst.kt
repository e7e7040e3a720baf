package com.ralterel.app

// Score triples are ranked by their first, then second, then third component.
internal val ByScoreFirst: (Triple<Int, Int, Int>) -> Comparable<*>? = { it: Triple<Int, Int, Int> -> it.first }
