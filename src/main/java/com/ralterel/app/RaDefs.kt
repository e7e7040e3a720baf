/*
 * Pulls reference data for a risk-assessment form out of the raw XML of a .docx template, using no
 * XML parser. The document is unzipped, the second top-level table is cut out by counting nested
 * tags, and its rows and cells become a grid of plain strings. Three independent scans of that
 * grid then build the severity matrix, the likelihood scale and the team headers. Whichever parts
 * are found are returned together, and absent parts stay null or empty.
 */
package com.ralterel.app

/**
 * Reads the RA definitions reference data out of the RA template's .docx: the severity matrix,
 * the likelihood definitions and the RA team headers, all taken from the second top-level table.
 */
object RaDefs {

    /** A single severity-matrix row: an impact category and five level-column values. */
    data class LossRow(val label: String, val levels: List<String>)

    /**
     * Built only by severityOf, which always fills exactly three rows.
     */
    data class Severity(
        val banner: String,
        val lossTypeHeader: String,
        val levelLabels: List<String>,   // the five level column captions
        val rows: List<LossRow>,
    )

    /**
     * The label starts with a bracketed digit such as "(2) Unlikely", and the example has already
     * passed through trimExample.
     */
    data class LikelihoodEntry(val label: String, val example: String)

    data class Likelihood(
        val title: String,
        val subtitle: String,
        val entries: List<LikelihoodEntry>,
    )

    /**
     * At least one of the three parts is present whenever extract returns a model.
     */
    data class Model(
        val severity: Severity?,
        val likelihood: Likelihood?,
        val teamHeaders: List<String>,
    )

    /**
     * Group 2 is the run text, and it matches only runs whose text holds no nested markup.
     */
    private val tRe = Regex("""(?s)<w:t(\s[^>]*)?>([^<]*)</w:t>""")
    private val pRe = Regex("""(?s)<w:p(\s[^>]*)?>.*?</w:p>""")
    private val wsRe = Regex("\\s+")
    private val levelLabelRe = Regex("^\\(\\d\\).*")

    /** Extract the model. Returns null if the template can't be read or lacks the reference data. */
    fun extract(templateBytes: ByteArray): Model? {
        /**
         * runCatching turns any failure to unzip into a null result instead of an exception.
         */
        val entries = runCatching { TemplateReport.unzip(templateBytes) }.getOrNull() ?: return null
        val xml = entries["word/document.xml"]?.let { String(it, Charsets.UTF_8) } ?: return null

        val tables = topLevelSpans(xml, "tbl")
        if (tables.size < 2) return null
        /**
         * The end of an IntRange is inclusive, hence the +1 for substring.
         */
        val defTbl = xml.substring(tables[1].first, tables[1].last + 1)

        val rowsXml = childSpans(defTbl, "tr").map { r -> defTbl.substring(r.first, r.last + 1) }
        val rows: List<List<String>> =
            rowsXml.map { r -> childSpans(r, "tc").map { tc -> cellText(r.substring(tc.first, tc.last + 1)) } }
        if (rows.isEmpty()) return null

        val severity = severityOf(rows)
        val likelihood = likelihoodOf(rows)
        val teamHeaders = teamHeadersOf(rows)
        /**
         * A table that yields none of the three parts counts as unreadable.
         */
        if (severity == null && likelihood == null && teamHeaders.isEmpty()) return null
        return Model(severity, likelihood, teamHeaders)
    }

    private fun severityOf(rows: List<List<String>>): Severity? {
        // Requiring six cells keeps the caption cell plus the five level columns.
        val hdr = rows.indexOfFirst { it.size >= 6 && it[0].contains("Loss Type") }
        if (hdr < 0) return null
        val header = rows[hdr]
        if (header.size < 6) return null
        val parsed = ArrayList<LossRow>()
        // Exactly the three rows after the header must be complete; one short or blank-labelled
        // row rejects the whole matrix.
        for (i in hdr + 1..hdr + 3) {
            val r = rows.getOrNull(i) ?: return null
            if (r.size < 6 || r[0].isBlank()) return null
            parsed.add(LossRow(r[0], r.subList(1, 6)))
        }
        // The row directly above the header, if there is one, supplies the banner.
        val banner = if (hdr > 0) rows[hdr - 1].joinToString(" ") { it }.trim() else ""
        return Severity(banner, header[0], header.subList(1, 6), parsed)
    }

    private fun likelihoodOf(rows: List<List<String>>): Likelihood? {
        val hdr = rows.indexOfFirst { it.isNotEmpty() && it[0].trim().equals("Likelihood", true) }
        if (hdr < 0) return null
        val header = rows[hdr]
        val entries = ArrayList<LikelihoodEntry>()
        var j = hdr + 1
        while (j < rows.size) {
            val r = rows[j]
            val label = r.getOrNull(0)?.trim() ?: ""
            // Entries stop at the first row whose label lacks the "(digit)" prefix, so a gap cuts
            // the scale short.
            if (!levelLabelRe.containsMatchIn(label)) break
            entries.add(LikelihoodEntry(label, trimExample(r.getOrNull(1) ?: "")))
            j++
        }
        // Fewer than three levels is treated as no likelihood scale at all.
        if (entries.size < 3) return null
        return Likelihood(header[0].trim(), (header.getOrNull(1) ?: "").trim(), entries)
    }

    private fun teamHeadersOf(rows: List<List<String>>): List<String> {
        val team = rows.firstOrNull { r -> r.any { it.contains("RA TEAM") } } ?: return emptyList()
        // The whole row is returned, including the cell that contains "RA TEAM".
        return if (team.size >= 3) team else emptyList()
    }

    /** Trims the text and bounds it to MAX_EXAMPLE characters, cutting at a word boundary
     *  where possible and appending an ellipsis. */
    fun trimExample(text: String): String {
        val t = text.trim()
        if (t.length <= MAX_EXAMPLE) return t
        val cut = t.substring(0, MAX_EXAMPLE)
        val sp = cut.lastIndexOf(' ')
        // A 300-character text is cut to 240 characters; if its last space is at index 230, 230
        // characters remain plus an ellipsis, and a last space at or before index 40 keeps all
        // 240.
        return (if (sp > 40) cut.substring(0, sp) else cut).trimEnd() + "\u2026"
    }

    private const val MAX_EXAMPLE = 240

    /** Plain text of one table cell: the w:t runs of each paragraph, paragraphs joined by spaces. */
    fun cellText(cellXml: String): String {
        val paras = pRe.findAll(cellXml).toList()
        // A cell with no paragraph elements still gives its runs as one part.
        val parts = if (paras.isEmpty()) listOf(tRe.findAll(cellXml).joinToString("") { it.groupValues[2] })
        else paras.map { p -> tRe.findAll(p.value).joinToString("") { it.groupValues[2] } }
        val raw = parts.joinToString(" ")
        // Entities are unescaped before whitespace is collapsed, so any whitespace they decode to
        // is folded too.
        return wsRe.replace(DocExtract.unescape(raw), " ").trim()
    }

    internal fun topLevelSpans(xml: String, tag: String): List<IntRange> {
        val open = "<w:$tag"; val close = "</w:$tag>"
        val out = ArrayList<IntRange>(); var depth = 0; var start = -1; var i = 0
        while (i < xml.length) {
            val o = xml.indexOf(open, i); val c = xml.indexOf(close, i)
            if (o < 0 && c < 0) break
            if (o >= 0 && (c < 0 || o < c)) {
                val nx = xml.getOrNull(open.length + o)
                // The following character must end the tag name, so for tag tbl an opening like
                // <w:tblPr is not counted; the closing string includes '>' and likewise ignores
                // </w:tblPr>.
                if (nx == '>' || nx == ' ' || nx == '\t' || nx == '\n') { if (depth == 0) start = o; depth++ }
                i = o + open.length
            } else {
                depth--
                if (depth == 0 && start >= 0) { out.add(IntRange(start, c + close.length - 1)); start = -1 }
                i = c + close.length
            }
        }
        return out
    }

    /** `tag`-level elements that live directly in the given region, skipping those inside nested tables. */
    private fun childSpans(xml: String, tag: String): List<IntRange> {
        val out = ArrayList<IntRange>()
        val open = "<w:$tag"; val close = "</w:$tag>"
        var tblDepth = 0; var depth = 0; var start = -1; var i = 0
        while (i < xml.length) {
            val tOpen = xml.indexOf("<w:tbl", i); val tClose = xml.indexOf("</w:tbl>", i)
            val o = xml.indexOf(open, i); val c = xml.indexOf(close, i)
            val nxt = listOf(tOpen, tClose, o, c).filter { it >= 0 }.minOrNull() ?: break
            when (nxt) {
                // Six is the length of "<w:tbl", so nx is the character after the tag name.
                tOpen -> { i = nxt + 6; val nx = xml.getOrNull(i); if (nx == '>' || nx == ' ' || nx == '\t' || nx == '\n') tblDepth++ }
                tClose -> { tblDepth--; i = nxt + 8 }
                o -> {
                    val nx = xml.getOrNull(open.length + nxt)
                    // Inside a table slice the outer table itself gives depth 1, so rows or cells
                    // of deeper tables are not started.
                    if ((nx == '>' || nx == ' ' || nx == '\t' || nx == '\n') && tblDepth <= 1) { if (depth == 0) start = nxt; depth++ }
                    i = nxt + open.length
                }
                else -> {
                    // A close seen while depth is zero is skipped, which keeps depth from going
                    // negative.
                    if (depth > 0 && tblDepth <= 1) { depth--; if (depth == 0 && start >= 0) { out.add(IntRange(start, c + close.length - 1)); start = -1 } }
                    i = c + close.length
                }
            }
        }
        return out
    }
}
