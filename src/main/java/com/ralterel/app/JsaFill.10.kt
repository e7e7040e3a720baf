package com.ralterel.app

import java.io.IOException

/**
 * Fills the JSA content of a safety-plan DOCX.
 */
object JsaFill {

    data class Result(
        val bytes: ByteArray,
        val placed: Int,
        val tablePlaced: Boolean,
        val topicViolations: List<String> = emptyList(),
    )

    private data class ActivityFamily(val words: List<String>, val known: Boolean)

    private data class Edit(val start: Int, val end: Int, val replacement: String)

    private data class HeaderMap(
        val step: Int,
        val hazard: Int,
        val risk: Int,
        val control: Int,
        val ppe: Int,
        val num: Int,
    )

    private data class Heading(val title: String, val level: Int, val start: Int, val end: Int)

    private data class Span(val start: Int, val end: Int, val xml: String)

    // A known family is matched by its own words; otherwise fall back to the old-activity check.
    private fun violates(family: ActivityFamily, oldActivity: List<String>, tokens: List<String>): Boolean =
        if (family.known) familyHit(tokens, family.words) else isOldActivity(tokens, oldActivity)

    @Throws(IOException::class)
    private fun rewriteSubtitleOnly(
        docXml: String,
        topic: String,
        accept: (String) -> Boolean,
        parts: Map<String, ByteArray>,
    ): ByteArray {
        val rewritten = rewriteSubtitle(docXml, topic, accept)
        /**
         * With no change, the parts are zipped back as given and no new document.xml entry is
         * made.
         */
        if (rewritten == docXml) return rezip(parts)
        /**
         * Copied so the caller's parts map is not modified.
         */
        val map = HashMap(parts)
        map["word/document.xml"] = rewritten.toByteArray(Charsets.UTF_8)
        return rezip(map)
    }

    /**
     * Replaces the paragraph right after the "Job Safety Analysis" title (outside any table)
     * with "<topic> Activities", if that paragraph is non-blank and [accept] agrees.
     */
    @Throws(IOException::class)
    private fun rewriteSubtitle(docXml: String, topic: String, accept: (String) -> Boolean): String {
        var result = docXml
        val paras = tagSpans(docXml, "p")
        val tables = tagSpans(docXml, "tbl")
        // Tables not nested inside another table.
        val topTables = tables.filterIndexed { i, table ->
            tables.filterIndexed { j, _ -> j != i }
                .none { other -> table.start > other.start && table.end <= other.end }
        }
        // Paragraphs of the body, outside every table.
        val bodyParas = paras.filter { para ->
            topTables.none { table -> para.start > table.start && para.end <= table.end }
        }
        // Only the first matching body paragraph counts; a title inside a table is never found.
        val titleIndex = bodyParas.indexOfFirst { norm(textOf(it.xml)).contains("jobsafetyanalysis") }
        if (titleIndex >= 0) {
            val next = titleIndex + 1
            if (next < bodyParas.size) {
                val span = bodyParas[next]
                val text = textOf(span.xml).trim()
                // A blank or rejected subtitle leaves the document exactly as it was.
                if (text.isBlank()) return docXml
                if (!accept(text)) return docXml
                val newPara = rewriteParaText(span.xml, "$topic Activities")
                // Only one span is replaced, so its offsets, taken from the unchanged docXml, are
                // still valid.
                result = docXml.substring(0, span.start) + newPara + docXml.substring(span.end)
            }
        }
        return result
    }

    // Throws any Throwable without declaring it.
    @Suppress("UNCHECKED_CAST")
    private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
        // The cast to T is erased at run time, so a checked exception passes through unwrapped;
        // the declared return type lets callers write "throw rethrow(e)".
        throw thrown as T
    }
}
