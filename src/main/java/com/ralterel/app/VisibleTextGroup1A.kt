/*
 * Unescapes capture group 1 of a match with unesc; other text in the match is dropped.
 */
package com.ralterel.app

val visibleTextGroup1A = { m: MatchResult -> UniversalFill.unesc(m.groupValues[1]) }
