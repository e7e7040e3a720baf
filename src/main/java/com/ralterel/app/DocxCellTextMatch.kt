package com.ralterel.app

/** Visible text of the paragraph inside a paragraph-level match, trimmed. */
private object DocxCellTextMatch : (MatchResult) -> CharSequence {
    /**
     * Trimming means a whitespace-only paragraph yields an empty string.
     */
    override fun invoke(it: MatchResult) = AgnosticFill.docxParaText(it.value).trim()
}
