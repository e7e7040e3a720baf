/*
 * Unescapes capture group 2 with unesc; the regex needs at least two groups, or indexing throws.
 */
package com.ralterel.app

val VisibleTextGroup2 = { m: MatchResult -> UniversalFill.unesc(m.groupValues[2]) }
