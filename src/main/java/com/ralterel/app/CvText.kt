package com.ralterel.app

/** Extracts plain text from a CV file (.docx / .pdf) so it can be turned into
 *  a structured [CvProfile] by the AI. */
object CvText {

    /** Best effort: join a CV's text in document order. Returns "" for unknown types. */
    fun extractText(bytes: ByteArray, fileName: String): String = when {
        // Matching ignores case, so ".DOCX" also works; newlines keep paragraph boundaries.
        fileName.endsWith(".docx", true) -> DocExtract.docxParagraphs(bytes).joinToString("\n")
        fileName.endsWith(".pdf", true) -> PdfText.extract(bytes)
        else -> ""
    }
}
