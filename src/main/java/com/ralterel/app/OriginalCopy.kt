package com.ralterel.app

import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.io.Reader

/**
 * Compares the visible text of a generated file against a sample file, ignoring markup
 * and whitespace differences.
 */
object OriginalCopy {

    /** The readable text of an OOXML file (docx/pptx/xlsx), for a content comparison. */
    fun textOf(bytes: ByteArray): String {
        // Any failure reading the zip or its XML gives an empty string, which matchesSample never
        // counts as a match.
        return try {
            val sb = StringBuilder()
            TemplateReport.unzip(bytes).forEach { (name, data) ->
                if (!name.endsWith(".xml")) return@forEach
                // Stream the XML through a reader and keep only text between tags, so the
                // markup itself is never built into a string.
                InputStreamReader(ByteArrayInputStream(data), Charsets.UTF_8).use { r -> stripTags(r, sb) }
                // Separates files so the last word of one never joins the first word of the next.
                sb.append('\n')
            }
            // Collapsing whitespace erases the spacing added by tags and newlines, so
            // "<t>Hi</t><t>there</t>" becomes "Hi there". Entities stay unresolved on both sides.
            sb.toString()
                .replace(Regex("\\s+"), " ")
                .trim()
        } catch (_: Exception) {
            ""
        }
    }

    /** Appends the text content of [xml] (minus all tag markup) to [out], one char at a time. */
    private fun stripTags(xml: Reader, out: StringBuilder) {
        val buf = CharArray(8192)
        var inTag = false
        val tag = StringBuilder()
        while (true) {
            val n = xml.read(buf)
            if (n < 0) break
            for (i in 0 until n) {
                val c = buf[i]
                if (inTag) {
                    when {
                        c == '>' -> { inTag = false; out.append(' ') } // tags separate words
                        else -> {
                            tag.append(c)
                            // An overlong tag is given up on and re-emitted as plain text.
                            if (tag.length > 65536) { out.append('<').append(tag); tag.clear(); inTag = false }
                        }
                    }
                } else if (c == '<') {
                    inTag = true
                    tag.clear()
                } else {
                    out.append(c)
                }
            }
        }
        // Unterminated tail: re-emit as characters.
        if (inTag) out.append('<').append(tag)
    }

    /** True when `output` carries the same visible text as `sample`. */
    fun matchesSample(output: ByteArray, sample: ByteArray?): Boolean {
        if (sample == null) return false
        val outText = textOf(output)
        // Blank text never matches, so two unreadable files are not taken as the same.
        if (outText.isBlank()) return false
        return outText == textOf(sample)
    }
}
