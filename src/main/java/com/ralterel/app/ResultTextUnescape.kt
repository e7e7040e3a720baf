/*
 * Takes capture group 2, not group 1, of a match and unescapes it with unesc.
 */
package com.ralterel.app

val resultTextUnescape =
    { m: MatchResult -> UniversalFill.unesc(m.groupValues[2]) }
