package com.ralterel.app

/** Extra line of plain cell text: a line break run followed by the escaped text run. */
internal val setCellPlainTextExtra: (String) -> CharSequence = { line: String ->
    "<w:r><w:br/></w:r><w:r><w:t xml:space=\"preserve\">${ReportBuilder.escape(line)}</w:t></w:r>"
}
