package com.ralterel.app

/** Reads the number captured by the first group of a match, or null if it isn't one. */
internal val buildMatchIndex: (MatchResult) -> Int? = { it.groupValues[1].toIntOrNull() }
