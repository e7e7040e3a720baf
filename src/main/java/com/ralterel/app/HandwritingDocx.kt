package com.ralterel.app

/**
 * The Word file a handwriting or page photo becomes: its title, then the recognised (and edited)
 * text, one paragraph a line, all in the Notes font the user picked.
 */
object HandwritingDocx {

    /** The saved file's name for [date], e.g. "Handwriting 2026-05-06.docx". */
    fun fileName(date: String): String = "Handwriting $date.docx"

    /** A .docx of [title] (bold, 16 pt) over [text] (12 pt), both set in [fontName]. */
    fun build(title: String, text: String, fontName: String): ByteArray {
        val body = StringBuilder(DeckRenderers.para(title, bold = true, sizePt = 16, font = fontName))
        for (line in text.split("\n")) body.append(DeckRenderers.para(line, sizePt = 12, font = fontName))
        return DeckRenderers.docxPackage(body.toString(), emptyList())
    }
}
