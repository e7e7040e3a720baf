package com.ralterel.app

import kotlin.text.MatchResult

/**
 * Rebuilds a matched text run for a revise edit: keeps capture groups 1 and 3 of the
 * match and puts the XML-escaped replacement text of [edit] between them.
 */
internal fun applyReviseEditsReplacer(edit: ReviseFill.ReviseEdit): (MatchResult) -> CharSequence = {
    it.groupValues[1] + ReviseFill.xmlEsc(edit.replace) + it.groupValues[3]
}
