/*
 * Unescapes capture group 1 with unesc; indexing throws if the regex has no capture groups.
 */
package com.ralterel.app

val VisibleTextGroup1B = { m: MatchResult -> UniversalFill.unesc(m.groupValues[1]) }
