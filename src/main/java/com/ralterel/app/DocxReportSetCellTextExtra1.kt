package com.ralterel.app

/** Extra line of cell text: a line break run followed by the line's formatted runs. */
internal val setCellTextExtra: (String) -> CharSequence = { line: String ->
    val ordered = MarkdownDocx.isBulletLine(line)
    val lineRuns = MarkdownDocx.lineRuns(line, ordered, "", ReportBuilder::escape)
    "<w:r><w:br/></w:r>$lineRuns"
}
