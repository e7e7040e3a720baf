/*
 * Unzips a Word template, rebuilds its outermost tables as rows and cells of paragraph indices,
 * checks the first table's heading rows, and collects new paragraph texts keyed by paragraph
 * index. Cell.paras holds indices into the parallel paras and texts lists, so one index names one
 * paragraph everywhere. The edits are spliced back into document.xml in document order, core.xml
 * gets the title and subject, photos are appended, and every part is rezipped. The part map
 * returned by unzip is mutated in place along the way.
 */
package com.ralterel.app

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Fills plan details into a `.docx` template. Target paragraphs are located by the
 * normalised English text of the template's table cells, and only the text of those
 * paragraphs is rewritten, so the rest of the document is left untouched.
 * Returns null when the template's layout is not recognised.
 */
object PlanFill {

    /**
     * Each blank field is skipped, so its template text stays as it is.
     */
    data class PlanInput(
        val title: String,
        val docRef: String,
        val dateIso: String,
        val company: String,
        val preparedBy: String,
    )

    /**
     * placed counts fields filled, not paragraphs; a sign-off date row that fills three cells adds
     * one.
     */
    data class PlanOutcome(
        val bytes: ByteArray,
        val placed: Int,
    )

    fun fill(
        template: ByteArray,
        input: PlanInput,
        photos: List<ByteArray> = emptyList(),
    ): PlanOutcome? {
        val parts = TemplateReport.unzip(template)
        val docBytes = parts["word/document.xml"] ?: return null
        val docXml = String(docBytes, Charsets.UTF_8)
        val paras = AttachFill.PARA.findAll(docXml).toList()
        val texts = paras.map { AttachFill.paraText(it.value) }
        val tables = tablesOf(docXml, paras, texts)
        if (tables.isEmpty()) return null

        val t1 = tables[0]
        val r0 = t1.rows.getOrNull(0) ?: return null
        /**
         * firstText is normalised by norm, so "Client Name: Acme" becomes "clientnameacme", which
         * is why startsWith is used here.
         */
        if (r0.cells.size != 1 || !r0.cells[0].firstText.startsWith("clientname")) return null
        val r1 = t1.rows.getOrNull(1) ?: return null
        if (r1.cells.size != 1 || r1.cells[0].firstText != "healthsafetyplan") return null
        /**
         * All five cells must match in order; a blank extra cell contributes "" and makes the row
         * fail.
         */
        val header = t1.rows.indexOfFirst { row ->
            row.cells.map { it.firstText } == listOf("rev", "date", "status", "revisiondetails", "reviewer")
        }
        if (header < 0) return null

        val edits = HashMap<Int, String>()
        var placed = 0

        // Date → the Date cell of the first row below the revision header that
        // has a non-blank paragraph.
        val sigRevRow = t1.rows[header]
        /**
         * first cannot throw here, since the header row was matched by a list that contains "date"
         * and "reviewer".
         */
        val signerCol = sigRevRow.cells.first { it.firstText == "date" }
        val reviewerCol = sigRevRow.cells.first { it.firstText == "reviewer" }
        if (input.dateIso.isNotBlank()) {
            var done = false
            for (later in header + 1 until t1.rows.size) {
                val cells4 = t1.rows[later].cells
                // Columns are aligned by gridOffset, the sum of earlier gridSpans, so merged cells
                // don't shift them; cells with spans 2 and 1 get offsets 0 and 2.
                val dateCell = cells4.firstOrNull { it.gridOffset == signerCol.gridOffset } ?: continue
                // A Date cell with only blank paragraphs yields null, so the date goes to the
                // first row whose Date cell already holds text.
                val dateP = dateCell.firstPara(texts) ?: continue
                edits[dateP] = input.dateIso
                done = true
                break
            }
            if (done) placed++
        }

        // Company → the Reviewer cell of the row directly below the revision header.
        if (input.company.isNotBlank()) {
            // Only the row directly below the header is tried; if it has no Reviewer cell with
            // text, the company is not placed.
            val nameRow = t1.rows.getOrNull(header + 1)?.cells
                ?.firstOrNull { it.gridOffset == reviewerCol.gridOffset }
            val p = nameRow?.firstPara(texts)
            if (p != null) {
                edits[p] = input.company
                placed++
            }
        }

        // Title → the "Health & Safety Plan" paragraph of the second row.
        if (input.title.isNotBlank()) {
            // firstText covers only the first non-blank paragraph, so every paragraph of the cell
            // is normalised again to find the title line.
            val p = r1.cells[0].paras.firstOrNull { norm(texts[it]) == "healthsafetyplan" }
            if (p != null) {
                edits[p] = input.title
                placed++
            }
        }

        // Sign-off table: its first row reads Prepared by / Reviewed by / Approved by.
        val signTable = tables.firstOrNull { t ->
            val first = t.rows.firstOrNull()?.cells?.map { it.firstText }?.filter { it.isNotEmpty() }
            // Empty first texts are dropped so blank spacer cells in the heading row still allow a
            // match.
            first == listOf("preparedby", "reviewedby", "approvedby")
        }
        if (signTable != null) {
            for (row in signTable.rows) {
                // Rows whose first cell has another label are ignored.
                val label = row.cells.firstOrNull()?.firstText ?: continue
                when {
                    label == "date" && input.dateIso.isNotBlank() -> {
                        // Every value cell in the row gets the same date.
                        var ok = false
                        for (cell in row.cells.drop(1)) {
                            val p = cell.firstPara(texts) ?: continue
                            // Later entries for the same paragraph overwrite earlier ones in the
                            // map.
                            edits[p] = input.dateIso
                            ok = true
                        }
                        if (ok) placed++
                    }
                    label == "name" && input.preparedBy.isNotBlank() -> {
                        // Only the second cell gets the name.
                        val p = row.cells.getOrNull(1)?.let { it.firstPara(texts) }
                        if (p != null) {
                            edits[p] = input.preparedBy
                            placed++
                        }
                    }
                }
            }
        }

        // Title and doc ref → docProps/core.xml title and subject.
        val coreBytes = parts["docProps/core.xml"]
        val coreXml: String? = coreBytes?.toString(Charsets.UTF_8)
        if (coreXml != null) {
            var edited = coreXml
            if (input.title.isNotBlank()) edited = replaceTagContent(edited, "dc:title", input.title)
            if (input.docRef.isNotBlank()) edited = replaceTagContent(edited, "dc:subject", input.docRef)
            // Stored only when something changed, keeping the original bytes otherwise.
            if (edited != coreXml) parts["docProps/core.xml"] = edited.toByteArray(Charsets.UTF_8)
        }

        val out = StringBuilder(docXml.length + 1024)
        var cursor = 0
        /**
         * Paragraph matches do not overlap and rise in position, so sorting by index lets one
         * cursor copy the untouched text between them; with edits at 3 and 7, text up to paragraph
         * 3 is copied, then the new paragraph 3, then up to 7, then the rest.
         */
        for ((index, text) in edits.entries.sortedBy { it.key }) {
            val match = paras[index]
            out.append(docXml, cursor, match.range.first)
            out.append(AttachFill.paraWithText(match.value, text))
            cursor = match.range.last + 1
        }
        out.append(docXml, cursor, docXml.length)
        val edited = out.toString()
        parts["word/document.xml"] = edited.toByteArray(Charsets.UTF_8)
        /**
         * Runs after the edited document.xml has been stored in parts and is given that edited
         * text.
         */
        if (photos.isNotEmpty()) AttachFill.appendPhotos(parts, photos, edited)
        return PlanOutcome(rezip(parts), placed)
    }

    /**
     * Returns the index of the cell's first non-blank paragraph, or null when every paragraph is
     * blank.
     */
    private fun Cell.firstPara(texts: List<String>): Int? = paras.firstOrNull { texts[it].isNotBlank() }

    /**
     * "Health & Safety Plan" becomes "healthsafetyplan"; "Rev." becomes "rev".
     */
    private fun norm(s: String): String = s.lowercase().filter { it.isLetterOrDigit() }

    private data class Row(val cells: List<Cell>)
    private data class Cell(val paras: List<Int>, val gridOffset: Int, val span: Int, val firstText: String)
    private data class Table(val rows: List<Row>)
    private data class Span(val start: Int, val end: Int)

    private fun tablesOf(docXml: String, paras: List<MatchResult>, texts: List<String>): List<Table> {
        // Table spans, nesting-aware.
        val tagRe = Regex("</w:tbl>|<w:tbl(?=[\\s>])|</w:tr>|<w:tr(?=[\\s>])")
        val spans = ArrayList<Span>()
        var depth = 0
        var start = -1
        for (m in tagRe.findAll(docXml)) {
            when {
                m.value.startsWith("<w:tbl") -> {
                    if (depth == 0) start = m.range.first
                    depth++
                }
                m.value == "</w:tbl>" -> {
                    depth--
                    if (depth == 0 && start >= 0) {
                        spans.add(Span(start, m.range.last + 1))
                        start = -1
                    }
                }
            }
        }
        /**
         * Matches only when w:val directly follows the element name; otherwise the span falls back
         * to 1.
         */
        val spanRe = Regex("<w:gridSpan w:val=\"(\\d+)")
        return spans.map { sp ->
            val body = docXml.substring(sp.start, sp.end)
            val rows = RaDefs.topLevelSpans(body, "tr").map { rr ->
                val rowStart = sp.start + rr.first
                val rowXml = body.substring(rr.first, rr.last + 1)
                val cells = ArrayList<Cell>()
                var offset = 0
                for (cr in RaDefs.topLevelSpans(rowXml, "tc")) {
                    val absStart = rowStart + cr.first
                    val absEnd = rowStart + cr.last + 1
                    val span = spanRe.find(rowXml.substring(cr.first, cr.last + 1))?.groupValues?.get(1)?.toIntOrNull() ?: 1
                    // A paragraph belongs to every cell whose range contains it, including
                    // paragraphs of a table nested in that cell.
                    val own = paras.indices.filter {
                        paras[it].range.first >= absStart && paras[it].range.last < absEnd
                    }
                    // Empty when the cell has no non-blank paragraph.
                    val first = own.firstOrNull { texts[it].isNotBlank() }?.let { norm(texts[it]) }.orEmpty()
                    cells.add(Cell(own, offset, span, first))
                    offset += span
                }
                Row(cells)
            }.toList()
            Table(rows)
        }
    }

    private fun esc(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun replaceTagContent(xml: String, tag: String, value: String): String {
        // Only the first element is changed, and the non-greedy group stops at its first closing
        // tag; a self-closing element does not match, so the XML comes back unchanged.
        val re = Regex("(<$tag[^>]*>)(.*?)(</$tag>)", RegexOption.DOT_MATCHES_ALL)
        val m = re.find(xml) ?: return xml
        val range = m.groups[2]!!.range
        return xml.replaceRange(range, esc(value))
    }

    private fun rezip(parts: Map<String, ByteArray>): ByteArray {
        val bos = ByteArrayOutputStream()
        ZipOutputStream(bos).use { zip ->
            parts["[Content_Types].xml"]?.let { putEntry(zip, "[Content_Types].xml", it) }
            for ((name, bytes) in parts) {
                if (name == "[Content_Types].xml") continue
                putEntry(zip, name, bytes)
            }
        }
        return bos.toByteArray()
    }

    private fun putEntry(zip: ZipOutputStream, name: String, bytes: ByteArray) {
        zip.putNextEntry(ZipEntry(name))
        zip.write(bytes)
        zip.closeEntry()
    }
}
