/*
 * Passes the whole matched text, not a capture group, to docxParaText and returns its result.
 */
package com.ralterel.app

val visibleTextDocxPara = { m: MatchResult -> UniversalFill.docxParaText(m.value) }
