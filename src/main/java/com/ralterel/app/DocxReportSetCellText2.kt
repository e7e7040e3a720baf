package com.ralterel.app

/**
 * Same rendering as setCellTextPlainLine: the bullet check sets the flag.
 */
internal val setCellTextPlainLine2: (String) -> CharSequence = { line: String ->
    val ordered = MarkdownDocx.isBulletLine(line)
    MarkdownDocx.plainJoined(line, ordered)
}
