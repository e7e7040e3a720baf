package com.ralterel.app

/**
 * The flag given to plainJoined is whether the line is a bullet.
 */
internal val setCellTextPlainLine: (String) -> CharSequence = { line: String ->
    val ordered = MarkdownDocx.isBulletLine(line)
    MarkdownDocx.plainJoined(line, ordered)
}
