package com.ralterel.app

/** Flattens a line to plain text, turning bullet lines into "•  text". */
internal val setCellTextRunFlat: (String) -> CharSequence = { line: String ->
    if (MarkdownDocx.isBulletLine(line)) "\u2022  " + MarkdownDocx.bulletText(line) else line
}
