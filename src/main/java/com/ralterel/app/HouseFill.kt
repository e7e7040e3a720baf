package com.ralterel.app

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object HouseFill {

    /**
     * blankFor hands out these same arrays on every call, so a caller that writes into a returned
     * placeholder changes it for every later caller.
     */
    private val JPEG_1PX: ByteArray = Base64.getDecoder()
        .decode("/9j/4AAQSkZJRgABAQAAAQABAAD/2wBDAAYEBQYFBAYGBQYHBwYIChAKCgkJChQODwwQFxQYGBcUFhYaHSUfGhsjHBYWICwgIyYnKSopGR8tMC0oMCUoKSj/2wBDAQcHBwoIChMKChMoGhYaKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCj/wAARCAABAAEDASIAAhEBAxEB/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/8QAHwEAAwEBAQEBAQEBAQAAAAAAAAECAwQFBgcICQoL/8QAtREAAgECBAQDBAcFBAQAAQJ3AAECAxEEBSExBhJBUQdhcRMiMoEIFEKRobHBCSMzUvAVYnLRChYkNOEl8RcYGRomJygpKjU2Nzg5OkNERUZHSElKU1RVVldYWVpjZGVmZ2hpanN0dXZ3eHl6goOEhYaHiImKkpOUlZaXmJmaoqOkpaanqKmqsrO0tba3uLm6wsPExcbHyMnK0tPU1dbX2Nna4uPk5ebn6Onq8vP09fb3+Pn6/9oADAMBAAIRAxEAPwD6pooooA//2Q==")
    private val PNG_1PX: ByteArray = Base64.getDecoder()
        .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGP4//8/AwAI/AL+p5qgoAAAAABJRU5ErkJggg==")

    /** Reassemble an OOXML zip from a part map, writing `[Content_Types].xml` first. */
    private fun zipParts(parts: Map<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        // use() closes the stream, which writes the central directory. out must only be read after
        // this block, or the zip is incomplete.
        ZipOutputStream(out).use { zos ->
            fun put(name: String, data: ByteArray) {
                zos.putNextEntry(ZipEntry(name)); zos.write(data); zos.closeEntry()
            }
            // [Content_Types].xml is written first when present. The loop below skips it so it is
            // not added twice, since ZipOutputStream rejects a duplicate entry name with a
            // ZipException.
            parts["[Content_Types].xml"]?.let { put("[Content_Types].xml", it) }
            for ((name, data) in parts) if (name != "[Content_Types].xml") put(name, data)
        }
        return out.toByteArray()
    }

    /** A 1x1 placeholder image matching the part's extension (PNG for `.png`, JPEG otherwise). */
    private fun blankFor(partName: String): ByteArray =
        if (partName.lowercase(Locale.ROOT).endsWith(".png")) PNG_1PX else JPEG_1PX

    /**
     * Locale.ENGLISH keeps month names English whatever the device locale is. Date() is the
     * current time in the default time zone.
     */
    private fun todayLong(): String = SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(Date())

    private fun todayMmDdYyyy(): String = SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(Date())

    // ── DOCX surgery surface ──

    /** Cell-addressed editing of a WordprocessingML document XML. Tables, rows and cells are located by
     * tag-depth scanning; rows and cells of nested tables are skipped when collecting a table's rows or
     * a row's cells. Out-of-range addresses are ignored. */
    class DocxForm(xmlIn: String) {
        // Every accessor recomputes spans from the current xml, so addresses always reflect
        // earlier edits. After insertRow or deleteRow, the row numbers after that point shift.
        var xml: String = xmlIn
            private set

        // The tag must be followed by `>` or a space, so `w:tbl` does not match `<w:tblPr>` or
        // `<w:tblGrid>`.
        private fun tokenRe(tag: String): Regex =
            Regex("<${Regex.escape(tag)}>|<${Regex.escape(tag)} [^>]*>|</${Regex.escape(tag)}>")

        /** Top-level `tag` elements starting in [from, to), skipping any inside nested tables. */
        private fun childSpans(from: Int, to: Int, tag: String): List<Span> {
            val out = ArrayList<Span>()
            val re = Regex(
                "<w:tbl>|<w:tbl [^>]*>|</w:tbl>|<" + Regex.escape(tag) + ">|<" + Regex.escape(tag) +
                    " [^>]*>|</" + Regex.escape(tag) + ">"
            )
            var tblDepth = 0
            var depth = 0
            var start = -1
            for (m in re.findAll(xml, from)) {
                if (m.range.first >= to) break
                val v = m.value
                if (v.startsWith("</w:tbl")) {
                    tblDepth--
                    continue
                }
                if (v.startsWith("<w:tbl")) {
                    tblDepth++
                    continue
                }
                // Every token inside a nested table is ignored, so a nested table's
                // `<w:tr>`/`<w:tc>` never becomes a row or cell of the table being scanned.
                if (tblDepth > 0) continue
                if (v.startsWith("</")) {
                    depth--
                    if (depth == 0 && start >= 0) {
                        out.add(Span(start, m.range.last + 1))
                        start = -1
                    }
                    continue
                }
                if (depth == 0) start = m.range.first
                depth++
            }
            return out
        }

        /** Every `<w:tbl>` in the document (nested ones included), ordered by start offset. */
        private fun tableSpans(): List<Span> {
            val out = ArrayList<Span>()
            val stack = ArrayDeque<Int>()
            for (m in tokenRe("w:tbl").findAll(xml)) {
                if (m.value.startsWith("</")) {
                    val open = stack.removeLastOrNull()
                    if (open != null) out.add(Span(open, m.range.last + 1))
                    continue
                }
                stack.addLast(m.range.first)
            }
            // Spans are emitted when their table closes, so inner tables come out before their
            // outer table. Sorting by start puts them in document order. An outer table at 0
            // holding an inner one at 50 becomes index 0 and index 1.
            return out.sortedBy { it.start }
        }

        private fun rowSpans(t: Int): List<Span> {
            val tbl = tableSpans().getOrNull(t) ?: return emptyList()
            // The scan starts past this table's own open tag. Otherwise that tag would raise
            // tblDepth to 1 and every row of the table would be skipped as nested.
            return childSpans(xml.indexOf('>', tbl.start) + 1, tbl.end, "w:tr")
        }

        private fun cellSpan(t: Int, r: Int, c: Int): Span? {
            val row = rowSpans(t).getOrNull(r) ?: return null
            return childSpans(row.start, row.end, "w:tc").getOrNull(c)
        }

        fun tableCount(): Int = tableSpans().size

        fun rowCount(t: Int): Int = rowSpans(t).size

        fun cellCount(t: Int, r: Int): Int {
            val row = rowSpans(t).getOrNull(r) ?: return 0
            return childSpans(row.start, row.end, "w:tc").size
        }

        fun text(t: Int, r: Int, c: Int): String {
            val span = cellSpan(t, r, c) ?: return ""
            return cellText(xml.substring(span.start, span.end))
        }

        fun cellXml(t: Int, r: Int, c: Int): String {
            val span = cellSpan(t, r, c) ?: return ""
            return xml.substring(span.start, span.end)
        }

        fun set(t: Int, r: Int, c: Int, value: String) {
            val span = cellSpan(t, r, c) ?: return
            val newTc = setCellText(xml.substring(span.start, span.end), value)
            xml = xml.substring(0, span.start) + newTc + xml.substring(span.end)
        }

        fun rowXml(t: Int, r: Int): String {
            val row = rowSpans(t).getOrNull(r) ?: return ""
            return xml.substring(row.start, row.end)
        }

        fun tableXml(t: Int): String {
            val tbl = tableSpans().getOrNull(t) ?: return ""
            return xml.substring(tbl.start, tbl.end)
        }

        fun rewriteXml(newXml: String) {
            xml = newXml
        }

        fun insertRow(t: Int, afterRow: Int, rowXml: String) {
            // An anchor row must exist, so nothing can be inserted before row 0 or into a table
            // with no rows.
            val row = rowSpans(t).getOrNull(afterRow) ?: return
            xml = xml.substring(0, row.end) + rowXml + xml.substring(row.end)
        }

        fun deleteRow(t: Int, r: Int) {
            val row = rowSpans(t).getOrNull(r) ?: return
            xml = xml.substring(0, row.start) + xml.substring(row.end)
        }

        /** Replace everything between a cell's `<w:tc>` open tag and its closing `</w:tc>`. */
        fun setCellInnerXml(t: Int, r: Int, c: Int, innerXml: String) {
            val span = cellSpan(t, r, c) ?: return
            val tc = xml.substring(span.start, span.end)
            val open = tc.indexOf('>')
            if (open < 0) return
            // The span ends with this cell's own `</w:tc>`, so the last occurrence is that close
            // even when the content holds nested cells.
            val close = tc.lastIndexOf("</w:tc>")
            if (close < 0) return
            val newTc = tc.substring(0, open + 1) + innerXml + tc.substring(close)
            xml = xml.substring(0, span.start) + newTc + xml.substring(span.end)
        }

        /** Put [text] into the first `<w:t>` of the row's last `<w:sdt>` and empty its other `<w:t>`s. */
        fun setDateSdt(t: Int, r: Int, text: String) {
            val row = rowSpans(t).getOrNull(r) ?: return
            val sdt = childSpans(row.start, row.end, "w:sdt").lastOrNull() ?: return
            val old = xml.substring(sdt.start, sdt.end)
            var first = true
            // Only the first `<w:t>` keeps text. A value split across several runs therefore
            // leaves no old fragments behind.
            val new = T_RE.replace(old) { m ->
                val v = m.value
                val close = v.indexOf('>')
                if (close >= 0) {
                    val head = v.substring(0, close + 1)
                    if (first) {
                        first = false
                        head + ReportBuilder.escape(text) + "</w:t>"
                    } else {
                        head + "</w:t>"
                    }
                } else {
                    v
                }
            }
            if (new != old) {
                xml = xml.substring(0, sdt.start) + new + xml.substring(sdt.end)
            }
        }

        fun box(t: Int, r: Int, c: Int, label: String, checked: Boolean) {
            val span = cellSpan(t, r, c) ?: return
            val old = xml.substring(span.start, span.end)
            val new = flipBox(old, label, checked)
            if (new != old) {
                xml = xml.substring(0, span.start) + new + xml.substring(span.end)
            }
        }

        fun boxes(t: Int, r: Int, c: Int, vararg pairs: Pair<String, Boolean>) {
            for ((label, checked) in pairs) box(t, r, c, label, checked)
        }

        /** Append raw `<w:tc>` XML to the end of a row. */
        fun appendCells(t: Int, r: Int, cells: List<String>) {
            val row = rowSpans(t).getOrNull(r) ?: return
            // row.end sits just past the row's own `</w:tr>`, so the backward search finds that
            // close rather than one inside a nested table.
            val close = xml.lastIndexOf("</w:tr>", row.end)
            if (close < 0) return
            xml = xml.substring(0, close) + cells.joinToString("") + xml.substring(close)
        }

        fun replaceCell(t: Int, r: Int, c: Int, cellXml: String) {
            val span = cellSpan(t, r, c) ?: return
            xml = xml.substring(0, span.start) + cellXml + xml.substring(span.end)
        }

        fun sdtBox(t: Int, r: Int, c: Int, label: String, checked: Boolean) {
            val span = cellSpan(t, r, c) ?: return
            val old = xml.substring(span.start, span.end)
            val new = flipSdtCheckbox(old, label, checked)
            if (new != old) {
                xml = xml.substring(0, span.start) + new + xml.substring(span.end)
            }
        }

        fun sdtBoxes(t: Int, r: Int, c: Int, vararg pairs: Pair<String, Boolean>) {
            for ((label, checked) in pairs) sdtBox(t, r, c, label, checked)
        }

        fun appendText(t: Int, r: Int, c: Int, extra: String) {
            // A blank extra returns before set, which would otherwise rebuild the cell and replace
            // its paragraphs and runs.
            if (extra.isBlank()) return
            set(t, r, c, text(t, r, c) + extra)
        }

        /** Remove every occurrence of each of [strings] from the document's `<w:t>` texts. */
        fun scrub(strings: List<String>) {
            if (strings.isEmpty()) return
            // Matching runs on the still-escaped run text, so a string containing `&` or `<` must
            // be given in escaped form. A string split across runs is not removed.
            xml = Regex("<w:t([^>]*)>([^<]*)</w:t>").replace(xml) { m ->
                var s = m.groupValues[2]
                var changed = false
                for (str in strings) {
                    if (s.contains(str)) {
                        s = s.replace(str, "")
                        changed = true
                    }
                }
                if (changed) "<w:t" + m.groupValues[1] + ">" + s + "</w:t>" else m.value
            }
        }

        companion object {
            private val T_RE = Regex("<w:t[^>]*>([^<]*)</w:t>")

            fun cellText(tcXml: String): String =
                T_RE.findAll(tcXml).joinToString("") { SheetXml.unescape(it.groupValues[1]) }

            /** The first `<tag>…</tag>` or self-closing `<tag …/>` in [xml], or "". */
            private fun extractProps(xml: String, tag: String): String {
                Regex("<$tag>.*?</$tag>", RegexOption.DOT_MATCHES_ALL).find(xml)?.let { return it.value }
                Regex("<$tag[^>]*/>").find(xml)?.let { return it.value }
                return ""
            }

            /** Rebuild a `<w:tc>` holding [text], one `<w:p>` per line, keeping the cell's tcPr, the first
             * paragraph's pPr and the rPr of the first run with visible text (else the first run). */
            fun setCellText(tcXml: String, text: String): String {
                val tcPr = extractProps(tcXml, "w:tcPr")
                val firstP = Regex("<w:p\\b.*?</w:p>", RegexOption.DOT_MATCHES_ALL).find(tcXml)?.value ?: ""
                val pPr = extractProps(firstP, "w:pPr")
                var rPr = ""
                // The `\b` stops `<w:rPr>` and `<w:rFonts>` from being taken as a run start. The
                // `\b` in `<w:p\b` does the same for `<w:pPr>`.
                for (m in Regex("<w:r\\b.*?</w:r>", RegexOption.DOT_MATCHES_ALL).findAll(tcXml)) {
                    if (cellText(m.value).isNotBlank()) {
                        rPr = extractProps(m.value, "w:rPr")
                        break
                    }
                }
                if (rPr.isEmpty()) {
                    Regex("<w:r\\b.*?</w:r>", RegexOption.DOT_MATCHES_ALL).find(tcXml)?.let {
                        rPr = extractProps(it.value, "w:rPr")
                    }
                }
                // The new `<w:tc>` carries only the tcPr. Any attributes on the original open tag
                // are not kept.
                val sb = StringBuilder("<w:tc>")
                sb.append(tcPr)
                // Empty text still yields one empty paragraph, which a table cell must contain.
                // "A\n\nB" gives three paragraphs, and the middle one has no run.
                val lines = if (text.isEmpty()) listOf("") else text.split("\n")
                // Markdown is detected once on the whole text, then applied line by line.
                val hasMarkdown = MarkdownDocx.hasMarkdown(text)
                for (line in lines) {
                    sb.append("<w:p>")
                    sb.append(pPr)
                    if (line.isNotEmpty()) {
                        if (!hasMarkdown) {
                            sb.append("<w:r>")
                            sb.append(rPr)
                            // xml:space="preserve" keeps leading and trailing spaces of the line.
                            sb.append("<w:t xml:space=\"preserve\">")
                            sb.append(ReportBuilder.escape(line))
                            sb.append("</w:t></w:r>")
                        } else {
                            sb.append(MarkdownDocx.lineRuns(line, MarkdownDocx.isBulletLine(line), rPr, ReportBuilder::escape))
                        }
                    }
                    sb.append("</w:p>")
                }
                return sb.append("</w:tc>").toString()
            }

            /** Set the ☐/☒ glyph nearest before [label] in the cell's joined text to match [checked]. */
            fun flipBox(tcXml: String, label: String, checked: Boolean): String {
                val runs = Regex("<w:t([^>]*)>([^<]*)</w:t>").findAll(tcXml).toList()
                if (runs.isEmpty()) return tcXml
                // Offsets are counted on the SheetXml.unescape output. The one edited run is then
                // written back through ReportBuilder.escape with its `<w:t>` attributes kept, so
                // an entity in the text counts as one character.
                val texts = runs.map { SheetXml.unescape(it.groupValues[2]) }
                val joined = texts.joinToString("")
                val at = joined.indexOf(label)
                if (at < 0) return tcXml
                var boxAt = -1
                // The box is looked up in the text of all runs joined together. With runs "☐ Yes "
                // and "☐ No", the joined text is "☐ Yes ☐ No" and label "No" is at 8. The nearest
                // box before it is at 6, which is offset 0 of run 1. Only the first occurrence of
                // the label counts, and it is a substring match, so "No" would also match inside
                // "None".
                for (i in at - 1 downTo 0) {
                    if (joined[i] == '\u2610' || joined[i] == '\u2612') {
                        boxAt = i
                        break
                    }
                }
                if (boxAt < 0) return tcXml
                val want = if (checked) '\u2612' else '\u2610'
                if (joined[boxAt] == want) return tcXml
                var runIdx = -1
                var offset = -1
                var pos = 0
                // This maps the joined-text index back to its run. pos is where run i starts in
                // the joined text.
                for ((i, s) in texts.withIndex()) {
                    if (boxAt < pos + s.length) {
                        offset = boxAt - pos
                        runIdx = i
                        break
                    }
                    pos += s.length
                }
                if (runIdx < 0) return tcXml
                val newText = texts[runIdx].replaceRange(offset, offset + 1, want.toString())
                val m = runs[runIdx]
                val newT = "<w:t" + m.groupValues[1] + ">" + ReportBuilder.escape(newText) + "</w:t>"
                return tcXml.substring(0, m.range.first) + newT + tcXml.substring(m.range.last + 1)
            }

            /** Set the `w14:checkbox` content control whose following text is [label] to [checked]. */
            fun flipSdtCheckbox(tcXml: String, label: String, checked: Boolean): String {
                for (m in Regex("<w:sdt>.*?</w:sdt>", RegexOption.DOT_MATCHES_ALL).findAll(tcXml)) {
                    val sdt = m.value
                    if (!sdt.contains("<w14:checkbox>")) continue
                    val after = tcXml.substring(m.range.last + 1)
                    val labelMatch = Regex("<w:t[^>]*>([^<]*)</w:t>").find(after)
                    // The label is the first `<w:t>` anywhere after the checkbox in the cell. It
                    // is trimmed, then compared exactly.
                    if (labelMatch == null || SheetXml.unescape(labelMatch.groupValues[1]).trim() != label) continue
                    val v = if (checked) "1" else "0"
                    val wantGlyph = if (checked) '\u2612' else '\u2610'
                    // The stored state and the displayed glyph are both rewritten so they agree.
                    val withVal = Regex("<w14:checked w14:val=\"[01]\"/>").replace(sdt, "<w14:checked w14:val=\"$v\"/>")
                    val newSdt = Regex("<w:t[^>]*>[\u2610\u2612]</w:t>").replace(withVal) { rm ->
                        Regex("[\u2610\u2612]").replace(rm.value, wantGlyph.toString())
                    }
                    // An sdt already in the wanted state ends the search. Later checkboxes with
                    // the same label are not tried.
                    if (newSdt == sdt) return tcXml
                    return tcXml.substring(0, m.range.first) + newSdt + tcXml.substring(m.range.last + 1)
                }
                return tcXml
            }

            /** A copy of [donorXml] holding only [box], with shading removed and white text made dark. */
            fun plainTickCell(donorXml: String, box: String): String =
                Regex("<w:shd[^>]*/>").replace(setCellText(donorXml, box), "")
                    .replace("w:val=\"FFFFFF\"", "w:val=\"080808\"")
        }

        private data class Span(val start: Int, val end: Int)
    }

    // --- Opaque-bytes PPTX slide editing ---
    // Operates on ONE slide XML at a time; every edit is a string splice of a `<p:sp>` span.
    object PptxForm {

        private val SP_RE = Regex("<p:sp>.*?</p:sp>", RegexOption.DOT_MATCHES_ALL)
        private val NAME_RE = Regex("""<p:cNvPr[^>]*?name="([^"]*)"""")
        private val T_RE = Regex("""<a:t>([^<]*)</a:t>""")
        private val PARA_RE = Regex("<a:p>.*?</a:p>", RegexOption.DOT_MATCHES_ALL)
        private val RUN_RE = Regex("<a:r>.*?</a:r>", RegexOption.DOT_MATCHES_ALL)
        private val PPR_RE = Regex("""<a:pPr[^>]*?/>|<a:pPr[^>]*?>.*?</a:pPr>""", RegexOption.DOT_MATCHES_ALL)
        private val RPR_RE = Regex("""<a:rPr[^>]*?/>|<a:rPr[^>]*?>.*?</a:rPr>""", RegexOption.DOT_MATCHES_ALL)

        fun shapeText(spXml: String): String =
            T_RE.findAll(spXml).joinToString("") { SheetXml.unescape(it.groupValues[1]) }

        /** The cNvPr `name` of a `<p:sp>`, or "" when absent. */
        fun shapeName(spXml: String): String = NAME_RE.find(spXml)?.groupValues?.get(1) ?: ""

        /** Every `<p:sp>…</p:sp>` in a slide XML, in document order. */
        fun shapes(slideXml: String): List<String> = SP_RE.findAll(slideXml).map { it.value }.toList()

        /** Replace a shape's whole text body with [text], one `<a:p>` per line. Every paragraph takes the
         * body's first `<a:pPr>` and every run its first `<a:rPr>`; the body's leading tags before the first
         * `<a:p>` are kept. An empty line becomes a paragraph with no run. A shape without `<p:txBody>` gets
         * a new one (props taken from anywhere in the shape) inserted before its last `</p:sp>`. */
        fun setShapeText(spXml: String, text: String): String {
            val bodyGrammar = Regex("<p:txBody>.*?</p:txBody>", RegexOption.DOT_MATCHES_ALL).find(spXml)
            val replacement = if (bodyGrammar != null) {
                val openAndProps = bodyGrammar.value
                val firstParaStart = openAndProps.indexOf("<a:p>")
                val bodyTagAndSither = if (firstParaStart >= 0) openAndProps.substring(0, firstParaStart) else "<p:txBody>"
                val pPr = PPR_RE.find(openAndProps)?.value ?: ""
                val rPr = RPR_RE.find(openAndProps)?.value ?: ""
                buildString {
                    append(bodyTagAndSither)
                    for (line in (if (text.isEmpty()) listOf("") else text.split("\n"))) {
                        append("<a:p>").append(pPr)
                        if (line.isNotEmpty()) {
                            append("<a:r>").append(rPr).append("<a:t>").append(ReportBuilder.escape(line)).append("</a:t></a:r>")
                        }
                        append("</a:p>")
                    }
                    append("</p:txBody>")
                }
            } else {
                val pPr = PPR_RE.find(spXml)?.value ?: ""
                val rPr = RPR_RE.find(spXml)?.value ?: ""
                buildString {
                    // bodyPr has to come before any paragraph in a text body, so the new body
                    // opens with it.
                    append("<p:txBody><a:bodyPr/><a:lstStyle/>")
                    for (line in (if (text.isEmpty()) listOf("") else text.split("\n"))) {
                        append("<a:p>").append(pPr)
                        if (line.isNotEmpty()) {
                            append("<a:r>").append(rPr).append("<a:t>").append(ReportBuilder.escape(line)).append("</a:t></a:r>")
                        }
                        append("</a:p>")
                    }
                    append("</p:txBody>")
                }
            }
            return if (bodyGrammar != null) {
                spXml.substring(0, bodyGrammar.range.first) + replacement + spXml.substring(bodyGrammar.range.last + 1)
            } else {
                // The body goes just before the shape's close, after the other children already in
                // the shape.
                val lastSpClose = spXml.lastIndexOf("</p:sp>")
                if (lastSpClose >= 0) {
                    spXml.substring(0, lastSpClose) + replacement + spXml.substring(lastSpClose)
                } else spXml
            }
        }

        /** Run `edit(sp)` on every `<p:sp>` in the slide, substituting the result in place; shapes the edit
         * leaves unchanged are untouched. Splices in REVERSE document order so earlier offsets stay valid. */
        fun editShapes(slideXml: String, edit: (spXml: String) -> String): String {
            val matches = SP_RE.findAll(slideXml).toList()
            var out = slideXml
            // Each splice can change a shape's length. Going backwards means a later match's range
            // is never shifted by an earlier edit: if shape 0 grew by 10 characters first, shape
            // 1's range would be off by 10. edit always receives the original shape text.
            for (m in matches.asReversed()) {
                val new = edit(m.value)
                if (new != m.value) {
                    out = out.substring(0, m.range.first) + new + out.substring(m.range.last + 1)
                }
            }
            return out
        }

        /** Like [editShapes] but also passes the shape's zero-based ordinal among the unedited slide's
         * shapes, so positional fields can be addressed by index. */
        fun editShapesIndexed(slideXml: String, edit: (index: Int, spXml: String) -> String): String {
            val matches = SP_RE.findAll(slideXml).toList()
            var out = slideXml
            // withIndex() runs before reversed(), so i is still the shape's position in document
            // order.
            for ((i, m) in matches.withIndex().reversed()) {
                val new = edit(i, m.value)
                if (new != m.value) {
                    out = out.substring(0, m.range.first) + new + out.substring(m.range.last + 1)
                }
            }
            return out
        }

        /** The text of each `<a:p>` in a shape, in order. The list indexes positionally, so it is a stable
         * handle for [setShapeParagraphText]. */
        fun shapeParagraphTexts(spXml: String): List<String> =
            PARA_RE.findAll(spXml).map { p -> T_RE.findAll(p.value).joinToString("") { SheetXml.unescape(it.groupValues[1]) } }.toList()

        /** Set one `<a:p>` to 100% line spacing and zero space before/after. Existing `lnSpc`/`spcBef`/`spcAft`
         * children are stripped first and the new ones inserted in schema order at the start of `<a:pPr>`.
         * A paragraph with no `<a:pPr>`, or an out-of-range index, is returned unchanged. */
        fun tightenParagraphSpacing(spXml: String, paraIndex: Int): String {
            val paras = PARA_RE.findAll(spXml).toList()
            if (paraIndex !in paras.indices) return spXml
            val para = paras[paraIndex]
            val pm = PPR_RE.find(para.value) ?: return spXml
            var pPr = pm.value
            pPr = pPr.replace(Regex("<a:lnSpc>.*?</a:lnSpc>", RegexOption.DOT_MATCHES_ALL), "")
            pPr = pPr.replace(Regex("<a:spcBef>.*?</a:spcBef>", RegexOption.DOT_MATCHES_ALL), "")
            pPr = pPr.replace(Regex("<a:spcAft>.*?</a:spcAft>", RegexOption.DOT_MATCHES_ALL), "")
            // A void `<a:pPr .../>` is reopened as `<a:pPr ...>` so it can hold children. For
            // example, `<a:pPr algn="l"/>` becomes `<a:pPr algn="l">…</a:pPr>`.
            val newPPr = if (pPr.endsWith("/>")) {
                pPr.dropLast(2) +
                    "><a:lnSpc><a:spcPct val=\"100000\"/></a:lnSpc>" +
                    "<a:spcBef><a:spcPts val=\"0\"/></a:spcBef><a:spcAft><a:spcPts val=\"0\"/></a:spcAft></a:pPr>"
            } else {
                val close = pPr.indexOf('>')
                if (close < 0) return spXml
                pPr.substring(0, close + 1) +
                    "<a:lnSpc><a:spcPct val=\"100000\"/></a:lnSpc>" +
                    "<a:spcBef><a:spcPts val=\"0\"/></a:spcBef>" +
                    "<a:spcAft><a:spcPts val=\"0\"/></a:spcAft>" +
                    pPr.substring(close + 1)
            }
            val newPara = para.value.substring(0, pm.range.first) + newPPr + para.value.substring(pm.range.last + 1)
            return spXml.substring(0, para.range.first) + newPara + spXml.substring(para.range.last + 1)
        }

        /** Shrink an empty `<a:p>` to a 1pt line by setting its `<a:endParaRPr>` size to `sz="100"`, leaving
         * its `<a:pPr>` untouched. A paragraph with text, no `<a:endParaRPr>`, or an out-of-range index is
         * returned unchanged. */
        fun collapseSpacerParagraph(spXml: String, paraIndex: Int): String {
            val paras = PARA_RE.findAll(spXml).toList()
            if (paraIndex !in paras.indices) return spXml
            val para = paras[paraIndex]
            // A paragraph with no `<a:t>` counts as empty, even when it has runs.
            if (T_RE.find(para.value) != null) return spXml
            val em = Regex("<a:endParaRPr[^>]*?/>|<a:endParaRPr[^>]*?>.*?</a:endParaRPr>", RegexOption.DOT_MATCHES_ALL)
                .find(para.value) ?: return spXml
            // sz is in hundredths of a point, so 100 is 1pt.
            val newEm = if (Regex("sz=\"\\d+\"").containsMatchIn(em.value)) {
                em.value.replace(Regex("sz=\"\\d+\""), "sz=\"100\"")
            } else {
                val close = if (em.value.endsWith("/>")) em.value.length - 2 else em.value.indexOf('>')
                if (close < 0) return spXml
                em.value.substring(0, close) + " sz=\"100\"" + em.value.substring(close)
            }
            val newPara = para.value.substring(0, em.range.first) + newEm + para.value.substring(em.range.last + 1)
            return spXml.substring(0, para.range.first) + newPara + spXml.substring(para.range.last + 1)
        }

        /** Rewrite one `<a:p>` as a "LABEL:" run followed, when [value] is not blank, by a " value" run. The
         * label gets a trailing colon unless it already ends with one. The paragraph keeps its own `<a:pPr>`;
         * runs fork existing rPr and never name a font. Both text parts are escaped via [ReportBuilder.escape].
         *
         * With zero or one run the label keeps the source rPr and the value run uses the same rPr forced to
         * regular weight ([normalWeight]). With two or more runs the label takes run 0's rPr, the value run
         * 1's, and any further runs are kept but emptied. */
        fun setShapeParagraphInlineValue(spXml: String, paraIndex: Int, label: String, value: String): String {
            // "Site" becomes "Site:", while "Site:" is kept as it is. The value run's text starts
            // with a space, so value "North" gives "Site:" then " North".
            val labelWithColon = if (label.endsWith(":")) label else "$label:"
            val paras = PARA_RE.findAll(spXml).toList()
            if (paraIndex !in paras.indices) return spXml
            val para = paras[paraIndex]
            val pm = PPR_RE.find(para.value)
            val pPr = pm?.value ?: ""
            val runs = RUN_RE.findAll(para.value).toList()
            // The rebuilt paragraph holds only pPr and runs. Anything else in the old paragraph,
            // such as `<a:endParaRPr>`, is not carried over.
            val newPara = when {
                runs.isEmpty() -> {
                    // No run in the paragraph: fork the first rPr found anywhere in the shape.
                    val rPr = RPR_RE.find(spXml)?.value ?: ""
                    buildString {
                        append("<a:p>").append(pPr)
                        append("<a:r>").append(rPr).append("<a:t>").append(ReportBuilder.escape(labelWithColon)).append("</a:t></a:r>")
                        if (value.isNotBlank()) {
                            append("<a:r>").append(normalWeight(rPr)).append("<a:t> ").append(ReportBuilder.escape(value)).append("</a:t></a:r>")
                        }
                        append("</a:p>")
                    }
                }
                runs.size == 1 -> {
                    // One run: split it into a label run and a regular-weight value run.
                    val rPr = RPR_RE.find(runs[0].value)?.value ?: ""
                    buildString {
                        append("<a:p>").append(pPr)
                        append("<a:r>").append(rPr).append("<a:t>").append(ReportBuilder.escape(labelWithColon)).append("</a:t></a:r>")
                        if (value.isNotBlank()) {
                            append("<a:r>").append(normalWeight(rPr)).append("<a:t> ").append(ReportBuilder.escape(value)).append("</a:t></a:r>")
                        }
                        append("</a:p>")
                    }
                }
                else -> {
                    // Label on run 0 and value on run 1 (each keeping its own rPr); further runs are emptied
                    // so no stale text lingers beside the new value.
                    val rPr0 = RPR_RE.find(runs[0].value)?.value ?: ""
                    val rPr1 = RPR_RE.find(runs[1].value)?.value ?: ""
                    buildString {
                        append("<a:p>").append(pPr)
                        append("<a:r>").append(rPr0).append("<a:t>").append(ReportBuilder.escape(labelWithColon)).append("</a:t></a:r>")
                        if (value.isNotBlank()) {
                            append("<a:r>").append(rPr1).append("<a:t> ").append(ReportBuilder.escape(value)).append("</a:t></a:r>")
                        }
                        for (i in 2 until runs.size) {
                            val rPri = RPR_RE.find(runs[i].value)?.value ?: ""
                            append("<a:r>").append(rPri).append("<a:t></a:t></a:r>")
                        }
                        append("</a:p>")
                    }
                }
            }
            return spXml.substring(0, para.range.first) + newPara + spXml.substring(para.range.last + 1)
        }

        /** Returns [rPr] with bold forced off: an existing `b` attribute (matched as a whole word) is set to
         * "0", otherwise `b="0"` is inserted before the tag's end, keeping a void tag void. */
        private fun normalWeight(rPr: String): String {
            // The `\b` keeps an attribute whose name merely ends in b from being rewritten.
            val boldAttr = Regex("""\bb="[^"]*"""")
            return when {
                boldAttr.containsMatchIn(rPr) -> boldAttr.replace(rPr, "b=\"0\"")
                // trimEnd lets a void tag with trailing whitespace still take the void branch.
                rPr.trimEnd().endsWith("/>") -> rPr.trimEnd().dropLast(2) + " b=\"0\"/>"
                else -> {
                    val close = rPr.indexOf('>')
                    // An empty rPr comes back as "", so that value run has no rPr at all rather
                    // than an explicit b="0".
                    if (close >= 0) rPr.substring(0, close) + " b=\"0\"" + rPr.substring(close) else rPr
                }
            }
        }

        /** Replace the text of a single `<a:p>` inside a shape, leaving the shape's other paragraphs untouched.
         * The text becomes one run forking the paragraph's first run's rPr (or, with no run, the shape's first
         * rPr). A blank [text] empties the paragraph, keeping its `<a:pPr>`; a paragraph with no run and a
         * blank [text] is left as it is. */
        fun setShapeParagraphText(spXml: String, paraIndex: Int, text: String): String {
            val paras = PARA_RE.findAll(spXml).toList()
            if (paraIndex !in paras.indices) return spXml
            val para = paras[paraIndex]
            val pPr = PPR_RE.find(para.value)?.value ?: ""
            val runs = RUN_RE.findAll(para.value).toList()
            val newPara = when {
                runs.isEmpty() && text.isBlank() -> para.value
                runs.isEmpty() -> {
                    val rPr = RPR_RE.find(spXml)?.value ?: ""
                    "<a:p>$pPr<a:r>$rPr<a:t>${ReportBuilder.escape(text)}</a:t></a:r></a:p>"
                }
                text.isBlank() -> "<a:p>$pPr</a:p>"
                else -> {
                    val rPr = RPR_RE.find(runs.first().value)?.value ?: ""
                    "<a:p>$pPr<a:r>$rPr<a:t>${ReportBuilder.escape(text)}</a:t></a:r></a:p>"
                }
            }
            return spXml.substring(0, para.range.first) + newPara + spXml.substring(para.range.last + 1)
        }
    }

    // --- Opaque-bytes XLSX cell surgery ---
    // The whole workbook is a part→bytes map and every edit is a string splice of one part; the rest of
    // the zip is never decoded or re-emitted. Values land as inline strings (ReportBuilder.setInlineCell)
    // or numeric `<v>` cells; the shared-string table is only read. Writes whose target cell does not
    // exist are recorded in [droppedWrites].
    class XlsxForm(val parts: LinkedHashMap<String, ByteArray>) {

        /**
         * parts is the caller's own map, and put writes into it, so edits show up in that map at
         * once. Refs accumulate across calls without a part name and may repeat.
         */
        val droppedWrites = ArrayList<String>()

        /** The part path of the worksheet named [sheetName], resolved through the workbook rels, or null. */
        fun sheetPart(sheetName: String): String? {
            val wbXml = parts["xl/workbook.xml"]?.toString(Charsets.UTF_8) ?: return null
            val relsXml = parts["xl/_rels/workbook.xml.rels"]?.toString(Charsets.UTF_8) ?: return null
            // Workbook attributes hold the escaped name, so "R&D" is searched as "R&amp;D". Quotes
            // are not escaped here.
            val escaped = sheetName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            val sheet = Regex("""<sheet[^>]*name="${Regex.escape(escaped)}"[^>]*>""").find(wbXml)?.value ?: return null
            val rId = Regex("""r:id="(rId\d+)"""").find(sheet)?.groupValues?.get(1) ?: return null
            val rel = Regex("""<Relationship[^>]*Id="$rId"[^>]*>""").find(relsXml)?.value ?: return null
            val target = Regex("""Target="([^"]+)"""").find(rel)?.groupValues?.get(1) ?: return null
            // Relative targets resolve against xl/, where the workbook part lives.
            // "worksheets/sheet1.xml" becomes "xl/worksheets/sheet1.xml",
            // "/xl/worksheets/sheet1.xml" drops the slash, and a target already starting with xl/
            // is not prefixed twice.
            return if (target.startsWith("/")) target.substring(1) else "xl/" + target.removePrefix("xl/")
        }

        /**
         * A missing part reads as "". setText and setNum still put their result, so that part then
         * exists in the map.
         */
        fun xml(part: String): String = parts[part]?.toString(Charsets.UTF_8) ?: ""

        fun put(part: String, xml: String) {
            parts[part] = xml.toByteArray(Charsets.UTF_8)
        }

        fun sharedStrings(part: String = "xl/sharedStrings.xml"): List<String> {
            val bytes = parts[part] ?: return emptyList()
            return ReportBuilder.parseSharedStrings(bytes.toString(Charsets.UTF_8))
        }

        fun setText(part: String, ref: String, text: String) {
            val cur = xml(part)
            val out = ReportBuilder.setInlineCell(cur, ref, text)
            // A write counts as dropped only when nothing changed and the cell is absent.
            // Rewriting an existing cell with its current value is not recorded.
            if (out == cur && !cellExists(out, ref)) droppedWrites.add(ref)
            put(part, out)
        }

        fun setNum(part: String, ref: String, value: String) {
            val cur = xml(part)
            val out = ReportBuilder.setNumericCell(cur, ref, value)
            if (out == cur && !cellExists(out, ref)) droppedWrites.add(ref)
            put(part, out)
        }

        fun clear(part: String, ref: String) {
            put(part, ReportBuilder.clearCell(xml(part), ref))
        }

        /**
         * The ref must be followed by a space, `/` or `>`, so "A1" does not match "A10". The r
         * attribute must come directly after `<c `.
         */
        private fun cellExists(xml: String, ref: String): Boolean =
            Regex("""<c r="$ref"[ />]""").containsMatchIn(xml)

        /** Report any dropped writes, then zip the parts back into a workbook. */
        fun finish(): ByteArray {
            // droppedWrites is never cleared, so calling finish again reports the same refs again.
            // Entries are zipped in map insertion order after [Content_Types].xml.
            if (droppedWrites.isNotEmpty()) HouseFiller.noteDropped(droppedWrites)
            return zipParts(parts)
        }
    }
}
