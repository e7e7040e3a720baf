package com.ralterel.app

import java.io.IOException
import kotlin.text.Charsets

/**
 * "Save as" conversion for support cabinet files.
 * Images → PDF (reuses [PhotosPdf]); text files → PDF. Anything not in
 * [targetsFor] has no target.
 */
object SupportConvert {

    private val IMAGE_EXTS = setOf("jpg", "jpeg", "png", "webp", "bmp", "gif")

    /**
     * "Report.PDF" gives "pdf", "a.tar.gz" gives "gz", and a name without a dot gives "".
     */
    fun extensionOf(name: String): String =
        name.substringAfterLast('.', "").lowercase()

    /** The target formats [name] can be converted to (empty = no conversion). */
    fun targetsFor(name: String): List<String> {
        val e = extensionOf(name)
        return when {
            e in IMAGE_EXTS -> listOf("pdf")
            e == "txt" -> listOf("pdf")
            else -> emptyList()
        }
    }

    /** File name for the converted copy: base name + the target extension. */
    fun convertedName(name: String, target: String): String =
        name.substringBeforeLast('.') + "." + target

    /**
     * Convert [bytes] (belonging to [name]) to [target]. Returns null when no
     * conversion applies; a failing text conversion also returns null.
     */
    @Throws(IOException::class)
    fun convert(name: String, bytes: ByteArray, target: String): ByteArray? {
        // PDF is the only target; anything else returns null before the extension is checked.
        if (target != "pdf") return null
        val e = extensionOf(name)
        return when {
            e in IMAGE_EXTS -> PhotosPdf.build(listOf(bytes), name)
            // Only the text path is wrapped, so its failures become null; exceptions from the
            // image path are not caught here.
            e == "txt" -> runCatching {
                // The bytes are read as UTF-8, and the base name without its extension is passed
                // with the text.
                PdfTextDoc.textPdf(name.substringBeforeLast('.'), String(bytes, Charsets.UTF_8))
            }.getOrNull()
            else -> null
        }
    }
}
