package com.ralterel.app

import kotlin.text.Charsets

/**
 * Names the stored files of attached deck sources and reads their text.
 */
object DeckSources {

    /**
     * A device filename for an attached source. Any directory part of the original name is dropped
     * and the remaining stem and extension are sanitised, so the original name is kept as a suffix
     * the user can tell sources apart by.
     */
    fun fileName(originalName: String, millis: Long): String {
        // Both separators are stripped, so "C:\a\b.txt" and "a/b.txt" reduce to "b.txt".
        val last = originalName.substringAfterLast('/').substringAfterLast('\\').trim()
        val base = last.ifBlank { "file" }
        val ext = if (base.contains('.')) base.substringAfterLast('.') else ""
        // A name with no dot keeps the whole name as the stem, and ext stays empty.
        val stem = ReportFiles.sanitise(base.substringBeforeLast('.', base))
        return "deck-source-$millis-$stem" + if (ext.isBlank()) "" else ".${ReportFiles.sanitise(ext)}"
    }

    /**
     * Trimmed plain text from a .pdf / .docx / .pptx / .md / .csv / .txt attachment, or null when the
     * bytes are empty, the type is unsupported or no text comes out.
     */
    fun extractText(bytes: ByteArray, fileName: String): String? {
        if (bytes.isEmpty()) return null
        // The extension is matched case-insensitively, so "a.PDF" counts as pdf. A name with no
        // dot gives null.
        return when (fileName.substringAfterLast('.', "").lowercase()) {
            "pdf" -> CvText.extractText(bytes, fileName).takeIf { it.isNotBlank() }
            "docx" -> DocxText.extract(bytes)
            // A legacy OLE file with a .pptx extension gives no text.
            "pptx" -> if (PptxText.isOleHeader(bytes)) null else PptxText.extract(bytes)
            "md", "csv", "txt" -> String(bytes, Charsets.UTF_8).takeIf { it.isNotBlank() }
            else -> null
        }?.trim()?.ifBlank { null }
    }
}
