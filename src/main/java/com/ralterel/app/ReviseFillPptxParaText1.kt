package com.ralterel.app

import kotlin.text.MatchResult

/** Unescaped text of the first capture group of a matched slide text run. */
internal val pptxParaTextRun: (MatchResult) -> CharSequence = { ReviseFill.xmlUnesc(it.groupValues[1]) }
