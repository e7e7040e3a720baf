package com.ralterel.app

/** Replacement for a Word run size attribute; [sz] is in half-points. */
internal fun resizeTitleParaReplaced(sz: Int) = "<w:sz w:val=\"$sz\""
