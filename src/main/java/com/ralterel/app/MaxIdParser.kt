/*
 * Parses capture group one as an Int, giving null for non-numeric text or text that overflows Int,
 * such as "99999999999".
 */
package com.ralterel.app

internal val MaxIdParser: (MatchResult) -> Int? = { it.groupValues[1].toIntOrNull() }
