/*
 * Parses capture group 1 as an Int, giving null when it is not numeric or overflows.
 */
package com.ralterel.app

val toIntGroup1 = { m: MatchResult -> m.groupValues[1].toIntOrNull() }
