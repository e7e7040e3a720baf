package com.ralterel.app

/**
 * Passes the whole match, not a group, to wp08ParaText, then trims the result.
 */
internal val ParaTextTrim: (MatchResult) -> String =
    { Wp08Understanding.wp08ParaText(it.value).trim() }
