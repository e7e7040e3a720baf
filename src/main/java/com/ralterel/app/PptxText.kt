package com.ralterel.app

import kotlin.text.Charsets
import kotlin.text.Regex

/**
 * Extracts slide text from a .pptx file's [ByteArray]: the bytes are treated as a
 * plain ZIP and slides ppt/slides/slideN.xml are read in numeric order, text runs pulled
 * from every <a:t> element. Returns null when nothing extractable (not a ZIP, corrupt,
 * no slides, no text).
 */
object PptxText {
    private val OLE_MAGIC = byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11.toByte(), 0xE0.toByte(), 0xA1.toByte(), 0xB1.toByte(), 0x1A.toByte(), 0xE1.toByte())
    private val SLIDE_NAME = Regex("ppt/slides/slide(\\d+)\\.xml")
    /**
     * Matches <a:t> elements, with or without attributes, whose content has no "<".
     */
    private val TEXT_RUN = Regex("<a:t(?:\\s[^>]*)?>([^<]*)</a:t>")

    /** True when the bytes start with the OLE2/CFB container signature. */
    fun isOleHeader(bytes: ByteArray): Boolean =
        bytes.size >= OLE_MAGIC.size && OLE_MAGIC.indices.all { bytes[it] == OLE_MAGIC[it] }

    /**
     * Runs are joined with spaces, then every whitespace sequence collapses to one space.
     */
    fun slideText(xml: String): String =
        TEXT_RUN.findAll(xml).map { unescapeXmlText(it.groupValues[1]) }
            .joinToString(" ").replace(Regex("\\s+"), " ").trim()

    fun extract(bytes: ByteArray): String? {
        // Requires at least four bytes starting with the ZIP "PK" signature.
        if (bytes.size < 4 || bytes[0].toInt() != 0x50 || bytes[1].toInt() != 0x4B) return null
        // Any exception from zipEntries yields null instead of propagating.
        val entries = runCatching { zipEntries(bytes) }.getOrNull() ?: return null
        val slides = entries.keys
            .mapNotNull { name -> SLIDE_NAME.matchEntire(name)?.let { it.groupValues[1].toInt() to name } }
            .sortedBy { it.first }
        if (slides.isEmpty()) return null
        val text = slides.map { (n, name) ->
            val xml = entries[name]?.toString(Charsets.UTF_8).orEmpty()
            "--- Slide $n ---\n${slideText(xml)}"
        }.joinToString("\n\n").trim()
        return text.ifEmpty { null }
    }
}
