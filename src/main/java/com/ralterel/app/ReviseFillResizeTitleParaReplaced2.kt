package com.ralterel.app

/** Replacement for a slide run size attribute; [sz] is in hundredths of a point. */
internal fun resizeTitleParaReplaced2(sz: Int) = " sz=\"$sz\""
