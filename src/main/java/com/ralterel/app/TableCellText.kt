package com.ralterel.app

/**
 * Passes the whole cell match to wp08ParaText, then trims the extracted text.
 */
internal val TableCellText: (MatchResult) -> CharSequence =
    { Wp08Understanding.wp08ParaText(it.value).trim() }
