package com.ralterel.app

/**
 * Passes the whole cell match to paraText, then trims the extracted text.
 */
internal val TableCellText: (MatchResult) -> CharSequence =
    { TextUnderstanding.paraText(it.value).trim() }
