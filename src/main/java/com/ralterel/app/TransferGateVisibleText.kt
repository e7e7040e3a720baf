/*
 * Unescapes a match's capture group 1 with unesc; the regex needs at least one group.
 */
package com.ralterel.app

val transferGateVisibleText =
    { m: MatchResult -> UniversalFill.unesc(m.groupValues[1]) }
