/*
 * Unescapes capture group 1 with unesc; XlsxSharedStringsRun applies it to each run match and
 * joins the results.
 */
package com.ralterel.app

val xlsxTextUnescape = { m: MatchResult -> UniversalFill.unesc(m.groupValues[1]) }
