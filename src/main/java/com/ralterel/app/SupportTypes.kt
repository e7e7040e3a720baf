/*
 * Maps a file name's extension, ignoring case, to a short type label, falling back to the
 * upper-cased extension.
 */
package com.ralterel.app

/** Display label for a file's type, from its extension. */
object SupportTypes {
    fun label(name: String): String {
        // A name without a dot, or ending in one, gives "", so "notes" and "notes." both become
        // "File"; "a.Tar" falls to the else branch as "TAR".
        val ext = name.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "" -> "File"
            "pdf" -> "PDF"
            "doc", "docx" -> "Word"
            "xls", "xlsx" -> "Excel"
            "ppt", "pptx" -> "PowerPoint"
            "jpg", "jpeg", "png" -> "Image"
            "txt" -> "Text"
            "zip" -> "ZIP"
            else -> name.substringAfterLast('.', "").uppercase()
        }
    }
}
