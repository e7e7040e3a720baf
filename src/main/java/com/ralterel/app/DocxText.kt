package com.ralterel.app

/** Pulls the plain text out of a .docx (which is a zip with the body in word/document.xml).
 * Returns null if it isn't a readable zip, has no document body, or the body has no text. */
object DocxText {

    /**
     * Text with no tags inside it; entities stay escaped until unescapeXmlText.
     */
    private val TEXT_RUN = Regex("<w:t[^>]*>([^<]*)</w:t>")

    /** A tab or break in a run separates the text on either side of it. */
    private val GAP = Regex("<w:(?:tab|br|cr)(?:\\s[^>]*)?/>")

    fun extract(bytes: ByteArray): String? {
        // 0x50 0x4B is "PK", the zip signature.
        if (bytes.size < 4 || bytes[0].toInt() != 0x50 || bytes[1].toInt() != 0x4B) return null // not a zip
        // A corrupt archive gives null instead of an exception.
        val entries = runCatching { zipEntries(bytes) }.getOrNull() ?: return null
        val xml = entries["word/document.xml"]?.let { String(it, Charsets.UTF_8) } ?: return null
        // one line per paragraph; table cells hold paragraphs too
        val lines = xml.split("</w:p>").map { p ->
            TEXT_RUN.findAll(p.replace(GAP, "<w:t> </w:t>")).map { unescapeXmlText(it.groupValues[1]) }.joinToString("")
                .replace("\\s+".toRegex(), " ").trim()
        }
        // Paragraphs without text add no blank lines.
        val out = lines.filter { it.isNotEmpty() }.joinToString("\n").trim()
        return out.ifEmpty { null }
    }
}
