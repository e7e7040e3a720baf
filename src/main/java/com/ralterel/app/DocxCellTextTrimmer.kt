package com.ralterel.app

import kotlin.text.MatchResult

// Trimmed text of a matched DOCX table cell.
internal val DocxCellTextTrimmer: (MatchResult) -> String = { it: MatchResult ->
    UniversalFill.docxCellText(it.value).trim()
}
