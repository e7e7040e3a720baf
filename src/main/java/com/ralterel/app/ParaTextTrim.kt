package com.ralterel.app

/**
 * Passes the whole match, not a group, to paraText, then trims the result.
 */
internal val ParaTextTrim: (MatchResult) -> String =
    { TextUnderstanding.paraText(it.value).trim() }
