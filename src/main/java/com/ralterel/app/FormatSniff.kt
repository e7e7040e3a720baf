/*
 * Decides whether attached bytes are a Word, Excel or PowerPoint package. It lists the zip's entry
 * names and looks for each format's main part, and falls back to the file extension only when none
 * is found.
 */
package com.ralterel.app

import java.util.zip.ZipInputStream

/**
 * Tells an attached Office format apart by its content: a zip holding `word/document.xml` is a
 * Word document, one holding `xl/workbook.xml` a workbook. The file name decides only when the
 * content names neither.
 */
object FormatSniff {

    /** "docx", "xlsx" or "pptx" for [bytes] named [name], or null when it is none of them. */
    fun kindOf(name: String, bytes: ByteArray): String? {
        // Not a zip at all ("PK\u0003\u0004"): no Office Open XML package.
        if (bytes.size < 4 || bytes[0] != 0x50.toByte() || bytes[1] != 0x4B.toByte()) return null
        // A corrupt or truncated zip gives an empty name set instead of throwing, which leaves the
        // decision to the extension.
        val names = runCatching {
            val out = HashSet<String>()
            ZipInputStream(bytes.inputStream()).use { zin ->
                var e = zin.nextEntry
                while (e != null) { out.add(e.name); e = zin.nextEntry }
            }
            out
        }.getOrElse { emptySet() }
        // Content is checked in this order and wins over the name, so a file named report.xlsx
        // that holds word/document.xml comes back as docx.
        return when {
            "word/document.xml" in names -> "docx"
            "xl/workbook.xml" in names -> "xlsx"
            "ppt/presentation.xml" in names -> "pptx"
            else -> when (name.substringAfterLast('.', "").lowercase()) {
                "docx" -> "docx"
                "xlsx", "xlsm" -> "xlsx"
                "pptx" -> "pptx"
                else -> null
            }
        }
    }
}
