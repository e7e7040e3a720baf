/*
 * Fills an existing Word or Excel file with a format-neutral model by editing its XML parts as
 * strings, located with regular expressions and tag-depth spans rather than an XML parser. Both
 * paths unzip the package, change part text or sheet cells, and zip the parts back. In Word the
 * order of steps matters: record tables are rewritten first and the document is re-parsed, because
 * labels, sections, additions and the title each find their targets by offsets in the current
 * text. In Excel, record tables are placed first so their header rows are known and skipped by the
 * label and title passes, and shared strings are compacted last, after every write.
 */
package com.ralterel.app

import kotlin.jvm.internal.Ref

/**
 * AgnosticFill — puts a format-agnostic model (a title, label fields, prose sections and record
 * tables) into the user's own attached company format, docx or xlsx, in place.
 *
 * Nothing of the format is rebuilt: the label cells and "Label: value" lines get the model's
 * values, each record table keeps its header rows and gets one row per record cloned from its
 * first data row, each section heading the format already has gets the model's body under it,
 * and only what the format has no place for is added — before the approval (signature) table
 * or at the end of the body. Styles, headers, footers, logos and page set-up stay as they are.
 * What the sample carried in the filled places (its old values) is handed back so the caller
 * can look for leftovers.
 */
object AgnosticFill {

    /** The content of one document, independent of any file format. [fields] are keyed by the
     *  label as written ("Project Name"); a section's body is lines, "* " bullets and **bold**. */
    data class AgnosticModel(
        val title: String = "",
        val fields: Map<String, String> = emptyMap(),
        val sections: List<Section> = emptyList(),
        val tables: List<Table> = emptyList(),
    )

    /** One prose section: its heading and its body lines. */
    data class Section(val heading: String, val body: String)

    /** One record table: its caption, its column headers and one row of cells per record. */
    data class Table(val title: String, val headers: List<String>, val rows: List<List<String>>)

    /** A row of a format's table: its XML and the trimmed text of each cell. */
    data class TRow(val xml: String, val cells: List<String>)

    /** A table of a part: its span in the part (end exclusive), its XML and its rows. */
    data class TTable(val start: Int, val end: Int, val xml: String, val rows: List<TRow>)

    /** Where model table [model] lands: format table [table], its header row, and for each
     *  model column the format column it fills (-1: the format has no such column). */
    data class RecordInfo(val model: Int, val table: Int, val headerRow: Int, val columns: List<Int>)

    /** Where a table or section the format has no place for is put. */
    enum class InsertAnchor { AFTER_HEADING, BEFORE_APPROVALS, BODY_END }

    /** A filled file: [placed] of [total] records went into complete rows; [oldValues] are the
     *  sample's own values that the fill replaced. */
    data class Filled(
        val bytes: ByteArray,
        val placed: Int,
        val total: Int,
        val oldValues: List<String>,
        val notes: List<String>,
        val excelLine: String = "",
    )

    /** Approval roles and the generic job titles a signature block names instead of a person. */
    val GENERIC_APPROVAL_ROLES: Set<String> = setOf(
        "prepared by", "reviewed by", "checked by", "approved by", "verified by", "authorised by",
        "authorized by", "issued by", "accepted by", "signature", "sign", "name", "designation",
        "position", "project manager", "site manager", "construction manager", "hse manager",
        "hse officer", "hse engineer", "safety officer", "safety manager", "site engineer",
        "site supervisor", "supervisor", "foreman", "client representative",
        "contractor representative", "qa qc manager", "quality manager", "engineer",
    )

    /**
     * Lets `.` match line breaks, so one paragraph, row or cell match can run across newlines
     * inside pretty-printed XML.
     */
    private val DOT = RegexOption.DOT_MATCHES_ALL

    /** A Word paragraph, self-closed or whole (lazy, so one match is one paragraph). */
    internal val PARA_RE = Regex("""<w:p(?:\s[^>]*?)?(?:/>|>.*?</w:p>)""", DOT)

    /** A Word text run: group 1 its attributes, group 2 its escaped text. */
    internal val W_T = Regex("""<w:t((?:\s[^>]*)?)>([^<]*)</w:t>""")

    /**
     * The label is 1 to 40 non-colon characters and the split is at the first colon: "Project
     * Name: Alpha" gives "Project Name" and "Alpha", "Time: 10:30" gives "Time" and "10:30". A
     * line whose first colon comes later is no label.
     */
    private val LABEL_RE = Regex("""^([^:]{1,40}):\s*(.*)$""", DOT)

    // ── XML text helpers ────────────────────────────────────────────────────────

    fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** Named and numeric entities in one pass, so "&amp;lt;" stays "&lt;". */
    fun unesc(s: String): String {
        // Text without an ampersand holds no entity, so it comes back as is without running the
        // regex.
        if (!s.contains('&')) return s
        // Names outside this list, such as "&nbsp;", don't match and stay in the text untouched.
        return Regex("&(#x[0-9a-fA-F]+|#\\d+|lt|gt|quot|apos|amp);").replace(s) { m ->
            when (val e = m.groupValues[1]) {
                "lt" -> "<"; "gt" -> ">"; "quot" -> "\""; "apos" -> "'"; "amp" -> "&"
                else -> runCatching {
                    // "&#x41;" drops "#x" and reads hex, "&#65;" drops "#" and reads decimal; a
                    // number too large for Int makes toInt throw, and runCatching then keeps the
                    // entity text as written.
                    val cp = if (e.startsWith("#x")) e.drop(2).toInt(16) else e.drop(1).toInt()
                    // A code point beyond the Unicode range makes toChars throw, with the same
                    // fallback; code points above 0xFFFF become a surrogate pair.
                    String(Character.toChars(cp))
                }.getOrDefault(m.value)
            }
        }
    }

    /** The visible text of a paragraph (or any fragment): its runs' text in order. */
    fun docxParaText(xml: String): String = W_T.findAll(xml).joinToString("") { unesc(it.groupValues[2]) }

    /** The text of a table cell: its paragraphs, one a line. */
    fun docxCellText(xml: String): String {
        // Paragraphs are joined with line breaks so a multi-line cell keeps its lines; a fragment
        // with no paragraph is read from its runs directly.
        val paras = PARA_RE.findAll(xml).toList()
        return if (paras.isEmpty()) docxParaText(xml) else paras.joinToString("\n") { docxParaText(it.value) }
    }

    /** Label text as a lookup key: lower case, "&" as "and", punctuation dropped, no colon. */
    fun normalizeLabel(label: String): String =
        label.lowercase().replace("&", " and ").replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    /** A value as the gates compare it: lower case, quotes/dashes/spaces folded, punctuation out. */
    fun normGateValue(s: String): String =
        s.lowercase().replace('\u00A0', ' ').replace(Regex("[‘’“”\"'`]"), "")
            .replace(Regex("[–—−]"), "-").replace(Regex("[^\\p{L}\\p{N}\\s.-]"), " ")
            .replace(Regex("\\s+"), " ").trim().trimEnd('.')

    /** A header row without the sample's guidance: bracketed hints and "(e.g. …)" notes. */
    fun cleanRowHeaderCells(rowXml: String): String = W_T.replace(rowXml) { m ->
        val t = unesc(m.groupValues[2])
            .replace(Regex("\\[[^\\]]*]"), "")
            .replace(Regex("(?i)\\((?:e\\.g\\.|i\\.e\\.|eg |describe|specify|insert|enter|write|list|if any)[^)]*\\)"), "")
            .replace(Regex("\\s{2,}"), " ")
        "<w:t${m.groupValues[1]}>${esc(t)}</w:t>"
    }

    /** [paraXml] with [text] as its only text: the first run takes it, later runs are emptied. */
    fun docxParaWithText(paraXml: String, text: String): String {
        // A self-closed paragraph is opened first so there is a closing tag to put a run before.
        val p = openPara(paraXml)
        // W_T matches only w:t elements, so runs holding just tabs, breaks or drawings are left
        // where they are.
        if (W_T.containsMatchIn(p)) return W_T.replace(p, PlainTextRun(Ref.BooleanRef().apply { element = true }, text))
        // With no text run at all, a new run goes just before the closing tag, wearing the first
        // run's properties so the text looks like the paragraph's own.
        val at = p.lastIndexOf("</w:p>")
        return p.substring(0, at) + "<w:r>" + firstRunRPr(p) + "<w:t xml:space=\"preserve\">" + esc(text) +
            "</w:t></w:r>" + p.substring(at)
    }

    /** A paragraph for one [line], with [paraXml]'s paragraph and first-run properties; a
     *  bullet line keeps the template's numbering or gets a "•", a plain line drops numbering. */
    fun docxParaWithLine(paraXml: String, line: String, bullet: Boolean): String {
        val p = openPara(paraXml)
        // The opening tag is kept with its attributes; a tag-less fragment gets a bare one.
        val open = Regex("^<w:p(?:\\s[^>]*)?>").find(p)?.value ?: "<w:p>"
        var pPr = topSpans(p, "w:pPr").firstOrNull()?.let { p.substring(it.first, it.second) } ?: ""
        val numPr = topSpans(pPr, "w:numPr").firstOrNull()
        var text = line
        var asBullet = bullet
        // Example: a numbered list template and the line "* Check guards": the marker is stripped
        // and the list numbering shows the bullet, so it isn't drawn twice. A plain line in a
        // numbered template loses its numPr. Without numbering in the template, lineRuns draws the
        // bullet itself.
        if (numPr != null) {
            if (bullet && MarkdownDocx.isBulletLine(line)) { text = MarkdownDocx.bulletText(line); asBullet = false }
            else if (!bullet) pPr = pPr.removeRange(numPr.first, numPr.second)
        }
        // Only the template's opening tag, paragraph properties and first-run properties carry
        // over; its runs, bookmarks and other content do not.
        return open + pPr + MarkdownDocx.lineRuns(text, asBullet, firstRunRPr(p), ::esc) + "</w:p>"
    }

    /**
     * Turns `<w:p w:rsidR="1"/>` into `<w:p w:rsidR="1"></w:p>`; a paragraph that isn't
     * self-closed is returned unchanged.
     */
    private fun openPara(p: String): String =
        Regex("^<w:p((?:\\s[^>]*?)?)/>$").find(p.trim())?.let { "<w:p${it.groupValues[1]}></w:p>" } ?: p

    private fun firstRunRPr(p: String): String {
        val pPr = topSpans(p, "w:pPr").firstOrNull()
        // The run search starts after the paragraph properties, so only runs of the paragraph body
        // are considered.
        val from = pPr?.second ?: 0
        // Returns "" when the paragraph has no run or its first run has no rPr.
        val run = topSpans(p, "w:r", from).firstOrNull() ?: return ""
        val r = p.substring(run.first, run.second)
        return topSpans(r, "w:rPr").firstOrNull()?.let { r.substring(it.first, it.second) } ?: ""
    }

    /**
     * Same opening tag and paragraph properties, no runs: for a cell that must keep a paragraph
     * yet show nothing.
     */
    private fun emptyParaLike(p: String): String {
        val q = openPara(p)
        val open = Regex("^<w:p(?:\\s[^>]*)?>").find(q)?.value ?: "<w:p>"
        val pPr = topSpans(q, "w:pPr").firstOrNull()?.let { q.substring(it.first, it.second) } ?: ""
        return "$open$pPr</w:p>"
    }

    /**
     * The outermost elements named [tag] in [xml] between [from] and [to], as (start, end
     * exclusive): nested elements of the same name stay inside their parent's span.
     */
    internal fun topSpans(xml: String, tag: String, from: Int = 0, to: Int = xml.length): List<Pair<Int, Int>> {
        // The lookahead after the name makes "w:r" match only w:r tags, never w:rPr or w:rFonts;
        // group 1 marks a closing tag, group 2 a self-closing one.
        val re = Regex("<(/?)" + Regex.escape(tag) + "(?=[\\s>/])[^>]*?(/?)>")
        val out = ArrayList<Pair<Int, Int>>()
        var depth = 0
        var start = -1
        var m = re.find(xml, from)
        // Tags starting at or after [to] end the scan, so an element opened before [to] but closed
        // after it is not returned.
        while (m != null && m.range.first < to) {
            val closing = m.groupValues[1] == "/"
            val selfClosing = m.groupValues[2] == "/"
            when {
                // Only the closing tag that brings depth back to zero ends a span:
                // `<w:tbl>…<w:tbl>…</w:tbl>…</w:tbl>` yields one span, the outer table.
                closing -> { depth--; if (depth == 0 && start >= 0) { out += start to m.range.last + 1; start = -1 } }
                // A self-closing tag is a span of its own only at the top level; nested inside an
                // open element it leaves depth unchanged.
                selfClosing -> if (depth == 0) out += m.range.first to m.range.last + 1
                else -> { if (depth == 0) start = m.range.first; depth++ }
            }
            // Clamps when [from] falls inside an element whose closing tag comes first, so later
            // elements still start at depth zero.
            if (depth < 0) depth = 0
            m = m.next()
        }
        return out
    }

    /** Apply (start, end, replacement) edits back to front; an edit overlapping a later one is skipped. */
    internal fun applyEdits(xml: String, edits: List<Triple<Int, Int, String>>): String {
        // All edits go into one buffer; each applied edit lies after the ones still to come, so
        // their offsets stay valid.
        val sb = StringBuilder(xml)
        var limit = Int.MAX_VALUE
        // After an edit starting at s, limit becomes s, and a later edit ending beyond s is
        // dropped. Example: (50,80) then (40,60): the second ends at 60 > 50 and is skipped, while
        // (10,50) would still apply. Two inserts at one point both apply, since an end equal to
        // the limit passes.
        for ((s, e, r) in edits.sortedWith(FillDocxTripleComparator<Any>())) {
            if (e > limit) continue
            sb.replace(s, e, r)
            limit = s
        }
        return sb.toString()
    }

    // ── Word tables ─────────────────────────────────────────────────────────────

    internal fun parseTables(xml: String): List<TTable> = topSpans(xml, "w:tbl").map { (s, e) ->
        val t = xml.substring(s, e)
        // Each table keeps absolute offsets into [xml]; rows are found as top-level w:tr of the
        // table's own text, so a nested table's rows aren't counted as rows of the outer one.
        TTable(s, e, t, topSpans(t, "w:tr").map { (a, b) -> val r = t.substring(a, b); TRow(r, rowCells(r)) })
    }

    /**
     * Cell texts are trimmed, so header and label comparisons ignore surrounding spaces and line
     * breaks.
     */
    private fun rowCells(rowXml: String): List<String> =
        topSpans(rowXml, "w:tc").map { (a, b) -> docxCellText(rowXml.substring(a, b)).trim() }

    /** [tc] with [text] as its content, one paragraph a line, in its first paragraph's style. */
    internal fun setCellText(tc: String, text: String): String {
        // A string not starting with a w:tc opening tag is returned untouched.
        val open = Regex("^<w:tc(?:\\s[^>]*)?>").find(tc)?.value ?: return tc
        // Cell properties (width, shading, merge marks) are kept as found.
        val tcPr = topSpans(tc, "w:tcPr").firstOrNull()?.let { tc.substring(it.first, it.second) } ?: ""
        val paras = PARA_RE.findAll(tc).map { it.value }.toList()
        // The first paragraph with text sets the style, so an empty leading spacer doesn't; a cell
        // without paragraphs falls back to a bare one.
        val template = paras.firstOrNull { docxParaText(it).isNotBlank() } ?: paras.firstOrNull() ?: "<w:p></w:p>"
        // Blank lines are dropped; empty text still yields one empty paragraph, since a Word cell
        // must end with a paragraph.
        val lines = text.split("\n").map { it.trimEnd() }.filter { it.isNotEmpty() }
        val body = if (lines.isEmpty()) emptyParaLike(template)
            else lines.joinToString("", transform = ParaLineWithText(template))
        // Anything else the cell held, nested tables included, is replaced by the new paragraphs.
        return open + tcPr + body + "</w:tc>"
    }

    /** For each model header, the cell it names in [cells] (-1: none); null when too few match. */
    internal fun headerMatch(cells: List<String>, headers: List<String>): List<Int>? {
        // Cells and headers are both normalised, so "Sr. No." and "Sr No" compare equal.
        val norm = cells.map { normalizeLabel(it) }
        val used = HashSet<Int>()
        // Three passes per header, each taking only columns no earlier header claimed: exact
        // normalised match, then one text containing the other (both at least 3 characters), then
        // UniversalFill.headingKeyMatchesSample on the raw texts.
        val cols = headers.map { h ->
            val hn = normalizeLabel(h)
            val j = norm.indices.firstOrNull { it !in used && norm[it].isNotEmpty() && norm[it] == hn }
                ?: norm.indices.firstOrNull {
                    it !in used && norm[it].length >= 3 && hn.length >= 3 && (norm[it].contains(hn) || hn.contains(norm[it]))
                }
                ?: norm.indices.firstOrNull { it !in used && norm[it].isNotEmpty() && UniversalFill.headingKeyMatchesSample(h, cells[it]) }
                ?: -1
            if (j >= 0) used += j
            j
        }
        val hits = cols.count { it >= 0 }
        // Needs at least two hits (one with a single header) and hits on at least half the
        // headers. Example: 5 headers with 3 hits pass (6 ≥ 5); with 2 hits they fail (4 < 5).
        return if (hits >= minOf(2, headers.size) && hits * 2 >= headers.size) cols else null
    }

    /**
     * "#" is tested before normalising because normalizeLabel would turn it into an empty string;
     * "S/No" normalises to "s no" and counts.
     */
    internal fun isSerialHeader(h: String): Boolean =
        h.trim() == "#" || normalizeLabel(h) in setOf("no", "s no", "sr no", "sl no", "sn", "sr", "serial",
            "serial no", "item", "item no", "ref", "ref no", "step no", "s n")

    private fun isTailRow(r: TRow): Boolean {
        // A row is furniture when its first non-blank cell starts with "total" or "note", names a
        // signature, or passes FurnitureRoleLike; a row of blank cells is not.
        val first = normalizeLabel(r.cells.firstOrNull { it.isNotBlank() } ?: return false)
        return first.startsWith("total") || first.startsWith("note") || first.contains("signature") ||
            FurnitureRoleLike(first)
    }

    /** An approval block: a table whose first column names roles ("Prepared by", "Approved by"). */
    internal fun isApprovalTable(t: TTable): Boolean =
        t.rows.flatMap { it.cells.take(2) }.count { c -> normalizeLabel(c).endsWith(" by") } >= 2 ||
            (t.rows.firstOrNull()?.cells?.count { c -> normalizeLabel(c).endsWith(" by") } ?: 0) >= 2

    /** Table [t] with model table [mt] in its data rows; returns the XML and complete rows. */
    internal fun fillRecordTable(t: TTable, rec: RecordInfo, mt: Table): Pair<String, Int> {
        // Rows up to and including the header row are kept, each passed through FillNewTbl with
        // the table and placement.
        val head = t.rows.take(rec.headerRow + 1).joinToString("", transform = FillNewTbl(t, rec))
        val body = t.rows.drop(rec.headerRow + 1)
        // Every record is cloned from the first non-tail data row, or from the header row when
        // there is none; dropping w:tblHeader keeps clones from being marked as repeating header
        // rows.
        val template = (body.firstOrNull { !isTailRow(it) }?.xml ?: t.rows[rec.headerRow].xml).replace("<w:tblHeader/>", "")
        // Tail rows (totals, notes, signatures) move below the new records; the sample's other
        // data rows are dropped.
        val tail = body.filter { isTailRow(it) }.joinToString("") { it.xml }
        // A serial column is numbered only when no model column already fills it.
        val serial = t.rows[rec.headerRow].cells.indexOfFirst { isSerialHeader(it) }.takeIf { it >= 0 && it !in rec.columns }
        // Cell spans come from the template once; each clone edits cells from last to first, so
        // earlier spans stay valid when a cell's length changes.
        val spans = topSpans(template, "w:tc")
        var complete = 0
        val rows = mt.rows.mapIndexed { k, r ->
            var out = template
            for (j in spans.indices.reversed()) {
                val i = rec.columns.indexOf(j)
                // Format column j gets the model value mapped to it, the row number k + 1 if it is
                // the serial column, else empty text that clears the template's old value.
                val v = when { i >= 0 -> r.getOrElse(i) { "" }; j == serial -> "${k + 1}"; else -> "" }
                out = out.replaceRange(spans[j].first, spans[j].second, setCellText(out.substring(spans[j].first, spans[j].second), v))
            }
            // A record is complete when each non-blank value has a format column existing in the
            // template. Example: columns [0, -1, 2] on a 3-cell row: a record with text in its
            // second value is not complete.
            if (r.indices.all { i -> r[i].isBlank() || rec.columns.getOrElse(i) { -1 } in spans.indices }) complete++
            out
        }.joinToString("")
        // What precedes the first row (table properties, grid) is kept; the rows are rebuilt from
        // head, records and tail.
        val firstRow = topSpans(t.xml, "w:tr").first().first
        return t.xml.substring(0, firstRow) + head + rows + tail + "</w:tbl>" to complete
    }

    /** A new bordered table for a model table the format has no place for. */
    internal fun newTable(mt: Table, headerFill: String): String {
        // The column count is the widest of headers and rows, at least 1.
        val n = maxOf(1, mt.headers.size, mt.rows.maxOfOrNull { it.size } ?: 0)
        // Example: 4 columns give 2250 dxa each, repeated 4 times in the grid.
        val w = 9000 / n
        fun cell(text: String, head: Boolean): String {
            val shade = if (head) "<w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"$headerFill\"/>" else ""
            val rPr = if (head) "<w:rPr><w:b/></w:rPr>" else ""
            // An empty cell text still yields one paragraph.
            val lines = text.split("\n").filter { it.isNotBlank() }.ifEmpty { listOf("") }
            return "<w:tc><w:tcPr><w:tcW w:w=\"$w\" w:type=\"dxa\"/>$shade</w:tcPr>" +
                lines.joinToString("") { "<w:p>" + MarkdownDocx.lineRuns(it, MarkdownDocx.isBulletLine(it), rPr, ::esc) + "</w:p>" } + "</w:tc>"
        }
        val b = "w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"808080\""
        // A pct width of 5000 is full width in OOXML's fiftieths of a percent; the header row
        // repeats on each page and the closing empty paragraph keeps the table apart from what
        // follows.
        return "<w:tbl><w:tblPr><w:tblW w:w=\"5000\" w:type=\"pct\"/><w:tblBorders><w:top $b/><w:left $b/>" +
            "<w:bottom $b/><w:right $b/><w:insideH $b/><w:insideV $b/></w:tblBorders></w:tblPr><w:tblGrid>" +
            "<w:gridCol w:w=\"$w\"/>".repeat(n) + "</w:tblGrid>" +
            "<w:tr><w:trPr><w:tblHeader/></w:trPr>" + (0 until n).joinToString("") { cell(mt.headers.getOrElse(it) { "" }, true) } + "</w:tr>" +
            mt.rows.joinToString("") { r -> "<w:tr>" + (0 until n).joinToString("") { cell(r.getOrElse(it) { "" }, false) } + "</w:tr>" } +
            "</w:tbl><w:p/>"
    }

    // ── Word body: paragraphs, headings ─────────────────────────────────────────

    internal class BodyPara(val start: Int, val end: Int, val xml: String, val text: String, val level: Int)

    /** Body-level paragraphs (outside tables and text boxes) with their heading level (0: body). */
    internal fun bodyParas(xml: String): List<BodyPara> {
        /**
         * Spans of tables and text-box content, whose paragraphs are not body paragraphs.
         */
        val blocked = topSpans(xml, "w:tbl") + topSpans(xml, "w:txbxContent")
        /**
         * A paragraph starting inside those spans is skipped, and so is one that contains a text
         * box or alternate content, whose inner paragraphs would end PARA_RE's lazy match early.
         */
        return PARA_RE.findAll(xml).filter { m ->
            blocked.none { m.range.first >= it.first && m.range.first < it.second } &&
                !m.value.contains("<w:txbxContent") && !m.value.contains("<mc:AlternateContent")
        }.map { m ->
            val text = docxParaText(m.value)
            BodyPara(m.range.first, m.range.last + 1, m.value, text, headingLevel(m.value, text))
        }.toList()
    }

    private fun headingLevel(p: String, text: String): Int {
        // Blank paragraphs are never headings.
        if (text.isBlank()) return 0
        val style = Regex("<w:pStyle w:val=\"([^\"]+)\"").find(p)?.groupValues?.get(1) ?: ""
        // A style such as "Heading2" or "heading 3" gives its digit as the level.
        Regex("(?i)heading\\s*(\\d)").find(style)?.let { return it.groupValues[1].toInt() }
        // Outline levels count from 0, so w:outlineLvl 0 becomes level 1.
        Regex("<w:outlineLvl w:val=\"(\\d)\"").find(p)?.let { return it.groupValues[1].toInt() + 1 }
        // A Title-styled line is the title, not a section heading.
        if (style.contains("title", true)) return 0
        val t = text.trim()
        // Without a heading style, a line over 80 characters or 10 words, or ending in a period,
        // reads as prose.
        if (t.length > 80 || t.endsWith(".") || t.split(Regex("\\s+")).size > 10) return 0
        // "Client: Alpha" is a filled label, not a heading; "Scope:" with nothing after it can
        // still be one.
        LABEL_RE.find(t)?.let { if (it.groupValues[2].isNotBlank()) return 0 }
        val runs = topSpans(p, "w:r").map { p.substring(it.first, it.second) }.filter { docxParaText(it).isNotBlank() }
        // A run counts as bold on `<w:b/>` or w:val 1, true or on; `<w:b w:val="0"/>` doesn't
        // match.
        val bold = runs.isNotEmpty() && runs.all { Regex("<w:b(?:\\s+w:val=\"(?:1|true|on)\")?\\s*/>").containsMatchIn(it) }
        // Short all-bold lines get level 9; fillDocx only asks whether a level is above 0.
        return if (bold) 9 else 0
    }

    /** The model's heading [key] against the format's headings: exact, then contained, then a shared word. */
    internal fun matchHeading(key: String, heads: List<String>, taken: Set<Int>): Int {
        val k = normalizeLabel(key)
        // An empty or all-punctuation key never matches.
        if (k.isEmpty()) return -1
        val norms = heads.map { normalizeLabel(it.replace(UniversalFill.NUMBERING, "")) }
        // Passes in order, each skipping headings in [taken]: the shared heading test on raw
        // texts, containment on normalised texts with UniversalFill.NUMBERING removed (at least 4
        // characters), then a shared word.
        heads.indices.firstOrNull { it !in taken && UniversalFill.headingKeyMatchesSample(key, heads[it]) }?.let { return it }
        norms.indices.firstOrNull { it !in taken && norms[it].length >= 4 && (norms[it].contains(k) || k.contains(norms[it])) }?.let { return it }
        // Example: "Emergency Response" against "8. Emergency Arrangements" fails the first two
        // passes and matches on "emergency", the only word of 5 or more letters.
        val kw = k.split(" ").filter { it.length >= 5 }.toSet()
        return norms.indices.firstOrNull { it !in taken && norms[it].split(" ").any { w -> w in kw } } ?: -1
    }

    // ── Labels ──────────────────────────────────────────────────────────────────

    /** "Label: value" pairs of one line, several when separated by wide spaces; null when none. */
    internal fun labelPairs(text: String): List<Pair<String, String>>? {
        // Splits at tabs or runs of three or more spaces: "Client: Alpha   Site: North" gives two
        // pairs.
        val segs = text.trim().split(Regex("\\s{3,}|\t"))
        val pairs = segs.map { s -> LABEL_RE.find(s.trim())?.let { it.groupValues[1].trim() to it.groupValues[2].trim() } }
        // Every segment must be a label; otherwise the whole line is one pair at its first colon,
        // e.g. "Note: see plan   below" gives ("Note", "see plan   below").
        if (pairs.all { it != null }) return pairs.filterNotNull()
        return LABEL_RE.find(text.trim())?.let { listOf(it.groupValues[1].trim() to it.groupValues[2].trim()) }
    }

    /**
     * "N/A" (3 characters) and "____" are not meaningful, "Alpha" is; only meaningful values are
     * reported as leftovers.
     */
    internal fun meaningful(v: String): Boolean = v.length >= 4 && v.any { it.isLetterOrDigit() } &&
        !v.all { it == '_' || it == '.' || it == ' ' || it == '-' }

    /** Label cells and "Label: value" lines of one Word part get the model's [fields]. */
    internal fun fillLabels(xml: String, fields: Map<String, String>, skip: Set<Int>, old: ArrayList<String>, placed: MutableSet<String>): String {
        // Edits are collected against the unchanged [xml] and applied together at the end, so all
        // offsets refer to the same text.
        val edits = ArrayList<Triple<Int, Int, String>>()
        // Spans from each label cell to its value cell; paragraphs starting inside them are not
        // read again as "Label: value" lines.
        val done = ArrayList<Pair<Int, Int>>()
        for (t in parseTables(xml)) {
            // [skip] holds start offsets of tables already filled with records.
            if (t.start in skip) continue
            for ((ra, rb) in topSpans(t.xml, "w:tr")) {
                val row = t.xml.substring(ra, rb)
                val cells = topSpans(row, "w:tc")
                val texts = cells.map { docxCellText(row.substring(it.first, it.second)).trim() }
                // Only a cell with a right neighbour can be a label, and the neighbour gets the
                // value.
                for (j in 0 until cells.size - 1) {
                    val key = normalizeLabel(texts[j])
                    val v = fields[key] ?: continue
                    // A cell already holding "Label: value" is left to the paragraph pass.
                    if (LABEL_RE.find(texts[j])?.groupValues?.get(2)?.isNotBlank() == true) continue
                    val next = normalizeLabel(texts[j + 1])
                    // The neighbour is left alone when it is itself a field label, an approval
                    // role or a colon-ended label.
                    if (next in fields || next in GENERIC_APPROVAL_ROLES || texts[j + 1].endsWith(":")) continue
                    val s = t.start + ra + cells[j + 1].first
                    val e = t.start + ra + cells[j + 1].second
                    // The neighbour's earlier text is reported only when meaningful and different
                    // from the new value.
                    if (meaningful(texts[j + 1]) && texts[j + 1] != v) old += texts[j + 1]
                    edits += Triple(s, e, setCellText(xml.substring(s, e), v))
                    done += (t.start + ra + cells[j].first) to e
                    placed += key
                }
            }
        }
        // FillRebuilt gets a copy, so whatever it does to its map leaves [fields] as given.
        val headerFields = HashMap(fields)
        // Every paragraph is scanned, table-cell paragraphs included.
        for (m in PARA_RE.findAll(xml)) {
            if (done.any { m.range.first >= it.first && m.range.first < it.second }) continue
            // Paragraphs holding a text box are skipped.
            if (m.value.contains("<w:txbxContent")) continue
            val text = docxParaText(m.value)
            if (!text.contains(':')) continue
            val pairs = labelPairs(text) ?: continue
            val keys = pairs.map { normalizeLabel(it.first) }.filter { it in fields }
            // A line is rebuilt only when at least one of its labels is a model field.
            if (keys.isEmpty()) continue
            val anyValue = Ref.BooleanRef()
            val olds = ArrayList<String>()
            // Pairs are rejoined with three spaces, which labelPairs would split the same way.
            val rebuilt = pairs.joinToString("   ", transform = FillRebuilt(headerFields, olds, anyValue))
            // An unchanged line counts its keys as placed without making an edit.
            if (rebuilt == text.trim()) { placed += keys; continue }
            old += olds.filter { meaningful(it) }
            placed += keys
            // The whole paragraph is replaced by one run of the rebuilt line.
            edits += Triple(m.range.first, m.range.last + 1, docxParaWithText(m.value, rebuilt))
        }
        return applyEdits(xml, edits)
    }

    // ── Title ───────────────────────────────────────────────────────────────────

    /** The span of the title paragraph of a Word part: the Title style, else the largest bold-or-
     *  big short line among its first paragraphs (tables included); null when none stands out. */
    internal fun titleParaSpan(xml: String): Pair<Int, Int>? {
        // Only the first 25 paragraphs outside text boxes are candidates, table paragraphs
        // included.
        val paras = PARA_RE.findAll(xml).filter { !it.value.contains("<w:txbxContent") }.take(25).toList()
        // A non-blank Title-styled paragraph wins outright.
        paras.firstOrNull { Regex("<w:pStyle w:val=\"(?i:title)\"").containsMatchIn(it.value) && docxParaText(it.value).isNotBlank() }
            ?.let { return it.range.first to it.range.last + 1 }
        var best: MatchResult? = null
        // A candidate's largest w:sz must exceed 27: a line sized 28 qualifies, one sized 27 or
        // without size doesn't.
        var bestSize = 27
        for (m in paras) {
            val t = docxParaText(m.value).trim()
            // Lines over 15 words and filled "Label: value" lines are skipped.
            if (t.isEmpty() || t.split(Regex("\\s+")).size > 15 || LABEL_RE.find(t)?.groupValues?.get(2)?.isNotBlank() == true) continue
            val size = Regex("<w:sz w:val=\"(\\d+)\"").findAll(m.value).maxOfOrNull { it.groupValues[1].toInt() } ?: 0
            // Only a strictly larger size replaces the best, so among equal sizes the first stays.
            if (size > bestSize) { best = m; bestSize = size }
        }
        return best?.let { it.range.first to it.range.last + 1 }
    }

    // ── Docx fill ───────────────────────────────────────────────────────────────

    /**
     * Fill the attached Word [sample] with [model]: record tables, label fields (body, headers
     * and footers), sections under the format's own headings, then what has no place, then the
     * title. [headerFill] is the shading of a header row the fill has to add.
     */
    fun fillDocx(sample: ByteArray, model: AgnosticModel, headerFill: String = "D9D9D9"): Filled {
        // Parts are kept in this map, changed in place and zipped back at the end.
        val parts = OverflowMeasure.unzipParts(sample)
        // Fails with an error when the package has no main document part.
        var xml = parts["word/document.xml"]?.toString(Charsets.UTF_8) ?: error("not a Word document")
        val notes = ArrayList<String>()
        val old = ArrayList<String>()

        // 1. Record tables: each model table into the best-matching format table.
        var tables = parseTables(xml)
        val recs = ArrayList<RecordInfo>()
        // Model tables are matched in order; a format table taken by an earlier one is not offered
        // again.
        model.tables.forEachIndexed { mi, mt ->
            var best: RecordInfo? = null
            var bestHits = 0
            tables.forEachIndexed { ti, t ->
                if (recs.any { it.table == ti } || isApprovalTable(t)) return@forEachIndexed
                // Any of the first three rows may be the header row, for tables with caption rows
                // above it.
                for (hr in 0 until minOf(3, t.rows.size)) {
                    val cols = headerMatch(t.rows[hr].cells, mt.headers) ?: continue
                    val hits = cols.count { it >= 0 }
                    // The most header hits wins; ties keep the first found.
                    if (hits > bestHits) { best = RecordInfo(mi, ti, hr, cols); bestHits = hits }
                }
            }
            best?.let { recs += it }
        }
        var placed = 0
        val edits = ArrayList<Triple<Int, Int, String>>()
        for (rec in recs) {
            val t = tables[rec.table]
            val (newXml, complete) = fillRecordTable(t, rec, model.tables[rec.model])
            placed += complete
            edits += Triple(t.start, t.end, newXml)
        }
        // Each filled table is replaced by exactly one table, so after re-parsing, indices in recs
        // still point at the same tables.
        xml = applyEdits(xml, edits)
        tables = parseTables(xml)
        val recordStarts = recs.map { tables[it.table].start }.toSet()

        // 2. Label fields, in the body and in every header and footer.
        val fields = model.fields.mapKeys { normalizeLabel(it.key) }.filterKeys { it.isNotEmpty() }
        val placedKeys = HashSet<String>()
        xml = fillLabels(xml, fields, recordStarts, old, placedKeys)
        // Header and footer parts such as "word/header1.xml" are filled with the same fields and
        // the same old-value and placed-key collections.
        for (name in parts.keys.filter { Regex("word/(header|footer)\\d*\\.xml").matches(it) }) {
            val hx = parts.getValue(name).toString(Charsets.UTF_8)
            val filled = fillLabels(hx, fields, emptySet(), old, placedKeys)
            // Only changed parts are written back.
            if (filled != hx) parts[name] = filled.toByteArray()
        }
        if (placedKeys.isNotEmpty()) notes += "${placedKeys.size} field(s) placed"

        // 3. Sections under the format's headings; the sample's prose there gives way.
        val paras = bodyParas(xml)
        val heads = paras.filter { it.level > 0 }
        // New body lines are styled on the first plain body paragraph over 20 characters without a
        // colon label, else any body paragraph, else a bare one.
        val bodyTemplate = paras.firstOrNull { it.level == 0 && it.text.length > 20 && LABEL_RE.find(it.text) == null }?.xml
            ?: paras.firstOrNull { it.level == 0 }?.xml ?: "<w:p></w:p>"
        val taken = HashSet<Int>()
        val unplacedSections = ArrayList<Section>()
        val sectionEdits = ArrayList<Triple<Int, Int, String>>()
        // Each section takes the first untaken heading matchHeading finds; without one it waits
        // for step 4.
        for (sec in model.sections) {
            val h = matchHeading(sec.heading, heads.map { it.text }, taken)
            if (h < 0) { unplacedSections += sec; continue }
            taken += h
            val head = heads[h]
            val nextStart = heads.getOrNull(h + 1)?.start ?: Int.MAX_VALUE
            // A section's region runs from its heading to the next heading; only body paragraphs
            // count, tables in it are untouched.
            val region = paras.filter { it.start > head.start && it.start < nextStart && it.level == 0 }
            // Paragraphs with drawings or pictures stay, so figures under a heading survive.
            val prose = region.filter { it.text.isNotBlank() && !it.xml.contains("<w:drawing") && !it.xml.contains("<w:pict") }
            val lines = sec.body.split("\n").map { it.trimEnd() }.filter { it.isNotBlank() }
            val template = prose.firstOrNull()?.xml ?: bodyTemplate
            val newParas = lines.joinToString("", transform = ParaLineWithText(template))
            // With no prose under the heading, the lines go right after the heading paragraph.
            if (prose.isEmpty()) sectionEdits += Triple(head.end, head.end, newParas)
            else {
                // The first prose paragraph is replaced and the rest deleted; an empty body thus
                // only removes the sample's prose.
                sectionEdits += Triple(prose[0].start, prose[0].end, newParas)
                prose.drop(1).forEach { sectionEdits += Triple(it.start, it.end, "") }
            }
        }
        // heads and paras refer to the same text, so all section edits are applied together.
        xml = applyEdits(xml, sectionEdits)

        // 4. What the format has no place for: before the approval table, else at the body's end.
        tables = parseTables(xml)
        // The first approval table that received no records.
        val approval = tables.firstOrNull { it.start !in recordStarts && isApprovalTable(it) }
        // The negative lookahead picks the last w:sectPr, the body's own section properties, so
        // additions land before it.
        val bodyEnd = Regex("<w:sectPr(?=[\\s>])(?![\\s\\S]*<w:sectPr(?=[\\s>]))").find(xml)?.range?.first
            ?: xml.lastIndexOf("</w:body>").takeIf { it >= 0 } ?: xml.length
        val insertAt = approval?.start ?: bodyEnd
        val anchorFallback = if (approval != null) InsertAnchor.BEFORE_APPROVALS else InsertAnchor.BODY_END
        // Added captions and headings copy the first format heading's paragraph with only its text
        // changed, else a bold plain paragraph.
        val headTemplate = heads.firstOrNull()?.xml
        fun headingXml(text: String) = headTemplate?.let { docxParaWithText(it, text) }
            ?: "<w:p><w:r><w:rPr><w:b/></w:rPr><w:t xml:space=\"preserve\">${esc(text)}</w:t></w:r></w:p>"
        val inserts = ArrayList<Triple<Int, Int, String>>()
        val jobs = ArrayList<UnmatchedTableJob>()
        // Headings are read again, since the section edits moved them.
        val headsNow = bodyParas(xml).filter { it.level > 0 }
        model.tables.forEachIndexed { mi, mt ->
            if (recs.any { it.model == mi } || mt.rows.isEmpty()) return@forEachIndexed
            // A title matching a heading puts the table before the next heading, no caption added,
            // capped at insertAt so it never lands after the approval table.
            val h = if (mt.title.isBlank()) -1 else matchHeading(mt.title, headsNow.map { it.text }, emptySet())
            val caption = if (h < 0 && mt.title.isNotBlank()) headingXml(mt.title) else ""
            val pos = if (h >= 0) (headsNow.getOrNull(h + 1)?.start ?: insertAt).coerceAtMost(insertAt) else insertAt
            jobs += UnmatchedTableJob(mi, pos, caption + newTable(mt, headerFill), mt.rows.size,
                if (h >= 0) InsertAnchor.AFTER_HEADING else anchorFallback)
        }
        for (job in jobs) {
            inserts += Triple(job.pos, job.pos, job.tableXml)
            // Every row of an added table counts as placed.
            placed += job.rows
            notes += "table \"${model.tables[job.idx].title.ifBlank { model.tables[job.idx].headers.joinToString(" / ") }}\" " +
                "had no place in the format — added " + when (job.anchor) {
                    InsertAnchor.AFTER_HEADING -> "under its heading"
                    InsertAnchor.BEFORE_APPROVALS -> "before the approval table"
                    InsertAnchor.BODY_END -> "at the end"
                }
        }
        // All unplaced sections go in as one insert at insertAt, each a heading and its lines in
        // the body template.
        if (unplacedSections.isNotEmpty()) {
            inserts += Triple(insertAt, insertAt, unplacedSections.joinToString("") { s ->
                headingXml(s.heading) + s.body.split("\n").filter { it.isNotBlank() }
                    .joinToString("", transform = ParaLineWithText(bodyTemplate))
            })
            notes += "${unplacedSections.size} section(s) had no heading in the format — added " +
                if (approval != null) "before the approval table" else "at the end"
        }
        // Same-position inserts keep their order: applied back to front, the later one first.
        xml = applyEdits(xml, inserts.mapIndexed { i, e -> Triple(e.first, e.second, e.third) to i }
            .sortedByDescending { it.second }.map { it.first })

        // 5. The title.
        if (model.title.isNotBlank()) {
            // The found title paragraph keeps its formatting and gets the model's title as its
            // only text.
            val span = titleParaSpan(xml)
            xml = if (span != null) xml.replaceRange(span.first, span.second, docxParaWithText(xml.substring(span.first, span.second), model.title))
            else {
                // Insertion point just after the literal `<w:body>` tag.
                val bodyOpen = Regex("<w:body>").find(xml)?.range?.last?.plus(1) ?: 0
                notes += "the format has no title line — the title was added at the top"
                xml.substring(0, bodyOpen) + "<w:p><w:pPr><w:jc w:val=\"center\"/></w:pPr><w:r><w:rPr><w:b/><w:sz w:val=\"32\"/></w:rPr>" +
                    "<w:t xml:space=\"preserve\">${esc(model.title)}</w:t></w:r></w:p>" + xml.substring(bodyOpen)
            }
            // The title is also written into the file properties.
            setCoreTitle(parts, model.title)
        }
        parts["word/document.xml"] = xml.toByteArray()
        // The total counts every model row, placed or not.
        val total = model.tables.sumOf { it.rows.size }
        // Old values are deduplicated before being returned.
        return Filled(OverflowMeasure.zipParts(parts), placed, total, old.distinct(), notes)
    }

    internal fun setCoreTitle(parts: MutableMap<String, ByteArray>, title: String) {
        // A package without core properties is left as is.
        val core = parts["docProps/core.xml"]?.toString(Charsets.UTF_8) ?: return
        val re = Regex("(<dc:title[^>]*>)[^<]*(</dc:title>)")
        // Replaces the text of a dc:title element, or fills a self-closed one; with neither,
        // core.xml is written back unchanged.
        parts["docProps/core.xml"] = (if (re.containsMatchIn(core)) re.replace(core) { it.groupValues[1] + esc(title) + it.groupValues[2] }
            else core.replace(Regex("<dc:title\\s*/>"), "<dc:title>${esc(title)}</dc:title>")).toByteArray()
    }

    // ── Xlsx ────────────────────────────────────────────────────────────────────

    private val ROW_RE = Regex("""<row\b([^>]*?)(?:/>|>(.*?)</row>)""", DOT)
    internal val CELL_RE = Regex("""<c\b([^>]*?)(?:/>|>(.*?)</c>)""", DOT)
    /**
     * Self-closed si elements count too, so list positions match shared-string indices.
     */
    private val SI_RE = Regex("""<si>.*?</si>|<si/>""", DOT)
    private val XT_RE = Regex("""<t(?:\s[^>]*)?>([^<]*)</t>""")

    /**
     * Example: "AB" gives 1·26 + 2 = 28.
     */
    internal fun colIndex(letters: String): Int = letters.fold(0) { a, c -> a * 26 + (c - 'A' + 1) }
    internal fun colLetters(col: Int): String {
        var n = col; val sb = StringBuilder()
        // Example: 28 gives remainder 1, "B", then n = 1 gives "A": "AB"; 0 or less gives "".
        while (n > 0) { val r = (n - 1) % 26; sb.insert(0, 'A' + r); n = (n - 1) / 26 }
        return sb.toString()
    }

    /** Every sheet of a workbook as (name, part path), in workbook order. */
    internal fun xlsxSheets(parts: Map<String, ByteArray>): List<Pair<String, String>> {
        // A package without a workbook part has no sheets.
        val wb = parts["xl/workbook.xml"]?.toString(Charsets.UTF_8) ?: return emptyList()
        val rels = parts["xl/_rels/workbook.xml.rels"]?.toString(Charsets.UTF_8) ?: ""
        return Regex("<sheet\\b[^>]*?/>").findAll(wb).mapNotNull { m ->
            val name = Regex("\\sname=\"([^\"]*)\"").find(m.value)?.groupValues?.get(1) ?: return@mapNotNull null
            val rid = Regex("\\sr:id=\"([^\"]*)\"").find(m.value)?.groupValues?.get(1) ?: return@mapNotNull null
            // A sheet whose relationship or target can't be found is left out.
            val rel = Regex("<Relationship\\b[^>]*\\bId=\"${Regex.escape(rid)}\"[^>]*>").find(rels)?.value ?: return@mapNotNull null
            val target = Regex("Target=\"([^\"]*)\"").find(rel)?.groupValues?.get(1) ?: return@mapNotNull null
            // "worksheets/sheet1.xml" becomes "xl/worksheets/sheet1.xml"; an absolute
            // "/xl/worksheets/sheet2.xml" loses its slash.
            unesc(name) to (if (target.startsWith("/")) target.drop(1) else "xl/" + target.removePrefix("./"))
        }.toList()
    }

    internal fun sharedStrings(parts: Map<String, ByteArray>): MutableList<String> {
        val sst = parts["xl/sharedStrings.xml"]?.toString(Charsets.UTF_8) ?: return ArrayList()
        // A rich-text entry joins all its runs' text; the list index is the shared-string index.
        return SI_RE.findAll(sst).map { si -> XT_RE.findAll(si.value).joinToString("", transform = xlsxTextUnescape) }.toMutableList()
    }

    /** The text a cell shows (a formula's cached value included). */
    internal fun xlsxCellText(cell: String, sst: List<String>): String {
        // The type attribute is read from the opening tag only, so attributes of nested elements
        // can't interfere.
        val t = UniversalFill.XLSX_T_ATTR.find(cell.substringBefore('>'))?.groupValues?.get(1) ?: ""
        val v = UniversalFill.XLSX_V.find(cell)?.groupValues?.get(1)
        // "s" looks up the index ("" when missing or out of range), "inlineStr" joins its text
        // runs, anything else gives the unescaped cached value.
        return when (t) {
            "s" -> v?.toIntOrNull()?.let { sst.getOrNull(it) } ?: ""
            "inlineStr" -> XT_RE.findAll(cell).joinToString("") { unesc(it.groupValues[1]) }
            else -> v?.let { unesc(it) } ?: ""
        }
    }

    /** One sheet's rows → (column → cell XML), rows and columns in order. */
    private class XSheet(val name: String, val path: String, val xml: String) {
        /**
         * Rows sorted by number, each holding its attributes and its cells sorted by column
         * number.
         */
        val rows = java.util.TreeMap<Int, Pair<String, java.util.TreeMap<Int, String>>>()
        init {
            val data = Regex("<sheetData>(.*?)</sheetData>", DOT).find(xml)?.groupValues?.get(1) ?: ""
            var rn = 0
            for (rm in ROW_RE.findAll(data)) {
                // A row without r is taken as the one after the previous row.
                rn = Regex("\\sr=\"(\\d+)\"").find(rm.groupValues[1])?.groupValues?.get(1)?.toInt() ?: (rn + 1)
                val cells = java.util.TreeMap<Int, String>()
                var cn = 0
                for (cm in CELL_RE.findAll(rm.groupValues[2])) {
                    // Likewise, a cell without r is the next column.
                    cn = Regex("\\sr=\"([A-Z]+)\\d+\"").find(cm.groupValues[1])?.groupValues?.get(1)?.let { colIndex(it) } ?: (cn + 1)
                    cells[cn] = cm.value
                }
                // r and spans are removed from the kept attributes; serialize writes r from the
                // map key.
                rows[rn] = rm.groupValues[1].replace(Regex("\\s(r|spans)=\"[^\"]*\""), "") to cells
            }
        }
        fun cell(r: Int, c: Int): String? = rows[r]?.second?.get(c)
        fun style(r: Int, c: Int): String = cell(r, c)?.let { Regex("\\ss=\"(\\d+)\"").find(it.substringBefore('>'))?.groupValues?.get(1) } ?: ""
        /**
         * A missing row is created with no attributes.
         */
        fun put(r: Int, c: Int, xml: String) { rows.getOrPut(r) { "" to java.util.TreeMap() }.second[c] = xml }
        fun shiftDown(from: Int, by: Int) {
            // All rows at or below [from] are lifted out before reinsertion, so no moved row lands
            // on one not yet moved.
            val moved = rows.tailMap(from, true).entries.map { it.key to it.value }
            moved.forEach { rows.remove(it.first) }
            for ((r, row) in moved) {
                val cells = java.util.TreeMap<Int, String>()
                // Only the first r in each cell's opening tag changes; with by = 3, "B8" becomes
                // "B11".
                row.second.forEach { (c, x) -> cells[c] = x.replaceFirst(Regex("(<c\\b[^>]*?\\sr=\"[A-Z]+)\\d+\""), "$1${r + by}\"") }
                rows[r + by] = row.first to cells
            }
        }
        /**
         * Rows are written in ascending order with their cells by column; everything outside
         * sheetData (merges, columns, page set-up) stays as found.
         */
        fun serialize(): String {
            val sb = StringBuilder("<sheetData>")
            for ((r, row) in rows) {
                sb.append("<row r=\"").append(r).append('"').append(row.first).append('>')
                row.second.values.forEach { sb.append(it) }
                sb.append("</row>")
            }
            sb.append("</sheetData>")
            // A self-closed sheetData is replaced as well.
            return Regex("<sheetData>.*?</sheetData>|<sheetData/>", DOT).replace(xml) { sb.toString() }
        }
    }

    /**
     * Fill the attached workbook [sample] with [model]: label cells (the value goes to the cell
     * after the label, or after the label's merged range), each model table under the sheet row
     * that names its columns — rows written from the first data row down, the sample's old rows
     * below cleared to the first blank row — and the title row. Formula cells are left to Excel,
     * which recalculates on open. Shared strings no cell uses any more are dropped.
     */
    fun fillXlsx(sample: ByteArray, model: AgnosticModel): Filled {
        val parts = OverflowMeasure.unzipParts(sample)
        // sst and siXml come from the same regex over the same part, so index i in one is index i
        // in the other; write appends to both to keep that.
        val sst = sharedStrings(parts)
        val siXml = parts["xl/sharedStrings.xml"]?.toString(Charsets.UTF_8)?.let { x -> SI_RE.findAll(x).map { it.value }.toMutableList() } ?: ArrayList()
        val hasSst = parts.containsKey("xl/sharedStrings.xml")
        val sheets = xlsxSheets(parts).mapNotNull { (n, p) -> parts[p]?.let { XSheet(n, p, it.toString(Charsets.UTF_8)) } }
        if (sheets.isEmpty()) error("not an Excel workbook")
        val notes = ArrayList<String>()
        val old = ArrayList<String>()
        val fields = model.fields.mapKeys { normalizeLabel(it.key) }.filterKeys { it.isNotEmpty() }
        val placedKeys = HashSet<String>()
        var formulas = false

        // Cell text trimmed, "" for a missing cell.
        fun text(sh: XSheet, r: Int, c: Int) = sh.cell(r, c)?.let { xlsxCellText(it, sst) }?.trim() ?: ""
        fun write(sh: XSheet, r: Int, c: Int, value: String, styleFrom: String? = null) {
            val ref = colLetters(c) + r
            val existing = sh.cell(r, c)
            // A formula cell is never overwritten; the skip is remembered so the workbook
            // recalculates on open.
            if (existing != null && existing.contains("<f")) { formulas = true; return }
            // Style: the given style from the first data row, else the cell's own, else none.
            val s = (styleFrom?.takeIf { it.isNotEmpty() } ?: sh.style(r, c)).let { if (it.isEmpty()) "" else " s=\"$it\"" }
            // Up to 15 integer digits without leading zeros are stored as numbers: "42" and "-3.5"
            // are numbers, "007", "1,000" and "1e5" stay text.
            val num = value.trim().matches(Regex("-?(0|[1-9]\\d{0,14})(\\.\\d+)?"))
            sh.put(r, c, when {
                // Empty text leaves an empty cell that keeps its style.
                value.isEmpty() -> "<c r=\"$ref\"$s/>"
                num -> "<c r=\"$ref\"$s><v>${value.trim()}</v></c>"
                // Each new text is appended as a fresh shared string even if equal text already
                // exists; unused entries are pruned at the end.
                hasSst -> { sst += value; siXml += "<si><t xml:space=\"preserve\">${esc(value)}</t></si>"; "<c r=\"$ref\"$s t=\"s\"><v>${sst.size - 1}</v></c>" }
                else -> "<c r=\"$ref\"$s t=\"inlineStr\"><is><t xml:space=\"preserve\">${esc(value)}</t></is></c>"
            })
        }

        // Record tables first, so their header cells are not read as labels.
        var placed = 0
        // Sheet rows used as table headers; later table matches, the label pass and the title skip
        // them.
        val headerRows = HashSet<Pair<String, Int>>()
        val excel = ArrayList<String>()
        val usedTables = HashSet<Int>()
        model.tables.forEachIndexed { mi, mt ->
            var best: Triple<XSheet, Int, List<Int>>? = null
            var bestHits = 0
            // Every row of every sheet is a candidate; the most hits wins, ties keep the first.
            for (sh in sheets) for ((r, row) in sh.rows) {
                if (sh.name to r in headerRows) continue
                val cols = row.second.keys.toList()
                val m = headerMatch(cols.map { text(sh, r, it) }, mt.headers) ?: continue
                val hits = m.count { it >= 0 }
                // Match indices are turned into sheet column numbers; unmatched headers stay -1.
                if (hits > bestHits) { best = Triple(sh, r, m.map { if (it >= 0) cols[it] else -1 }); bestHits = hits }
            }
            val (sh, hr, cols) = best ?: return@forEachIndexed
            usedTables += mi
            headerRows += sh.name to hr
            val headerCols = sh.rows[hr]?.second?.keys ?: emptySet<Int>()
            // A serial column is a header cell named like a serial that no model column fills.
            val serial = headerCols.firstOrNull { isSerialHeader(text(sh, hr, it)) && it !in cols }
            val styleRow = hr + 1
            // Styles are copied column by column from the row right below the header.
            val styles = headerCols.associateWith { c -> sh.style(styleRow, c) }
            // The sample rows end at the first blank or total row. Blank rows after them are room for
            // the records; the next content (a total row, or content after a blank row, which keeps
            // one blank row above it) moves down only when the records need its rows.
            var end = hr + 1
            while (true) {
                val row = sh.rows[end] ?: break
                val texts = row.second.keys.map { text(sh, end, it) }
                if (texts.all { it.isBlank() } || normalizeLabel(texts.firstOrNull { it.isNotBlank() } ?: "").startsWith("total")) break
                end++
            }
            // Worked example: header row 4, samples in 5–6, blank 7, total 8, 5 records: end = 7,
            // next = 8, extra = 4 + 1 + 5 + 1 − 8 = 3, so the total moves to 11 and row 10 stays
            // blank. With the total directly in 7, extra is 3 and it moves to 10.
            val next = sh.rows.tailMap(end, true).keys.firstOrNull { r -> sh.rows.getValue(r).second.keys.any { text(sh, r, it).isNotBlank() } }
            val extra = if (next == null) 0 else hr + 1 + mt.rows.size + (if (next > end) 1 else 0) - next
            if (extra > 0) sh.shiftDown(next!!, extra)
            mt.rows.forEachIndexed { k, r ->
                val rn = hr + 1 + k
                // c > 0 skips model columns without a sheet column.
                cols.forEachIndexed { i, c -> if (c > 0) write(sh, rn, c, r.getOrElse(i) { "" }, styles[c]) }
                if (serial != null) write(sh, rn, serial, "${k + 1}", styles[serial])
                // A record is complete when each of its non-blank values has a sheet column.
                if (r.indices.all { i -> r[i].isBlank() || cols.getOrElse(i) { -1 } > 0 }) placed++
            }
            // The sample's own rows below the new ones are cleared down to the first blank row.
            var rn = hr + 1 + mt.rows.size
            while (true) {
                val row = sh.rows[rn] ?: break
                val texts = row.second.keys.map { text(sh, rn, it) }
                if (texts.all { it.isBlank() } || normalizeLabel(texts.firstOrNull { it.isNotBlank() } ?: "").startsWith("total")) break
                // Cleared cells keep their styles; formula cells among them stay as they are.
                row.second.keys.toList().forEach { c -> write(sh, rn, c, "") }
                rn++
            }
            excel += "${mt.rows.size} rows on sheet '${sh.name}' from row ${hr + 1}"
        }
        // A model table with no header row in the workbook goes below the first sheet's last row.
        model.tables.forEachIndexed { mi, mt ->
            if (mi in usedTables || mt.rows.isEmpty()) return@forEachIndexed
            val sh = sheets.first()
            // Two rows below the sheet's last row, leaving one blank row between.
            var rn = (sh.rows.keys.maxOrNull() ?: 0) + 2
            if (mt.title.isNotBlank()) write(sh, rn++, 1, mt.title)
            // The added header row is registered so the label pass won't read it as labels.
            headerRows += sh.name to rn
            mt.headers.forEachIndexed { i, h -> write(sh, rn, i + 1, h) }
            mt.rows.forEach { r -> rn++; r.forEachIndexed { i, v -> write(sh, rn, i + 1, v) } }
            placed += mt.rows.size
            excel += "${mt.rows.size} rows added on sheet '${sh.name}' (no matching columns)"
            notes += "table \"${mt.title.ifBlank { mt.headers.joinToString(" / ") }}\" had no columns in the workbook — added below the data"
        }

        // Label cells.
        for (sh in sheets) {
            // Merges as (first row, first column, last column); only a label in a merge's first
            // row sends its value past the range.
            val merges = Regex("<mergeCell ref=\"([A-Z]+)(\\d+):([A-Z]+)(\\d+)\"").findAll(sh.xml).map {
                Triple(it.groupValues[2].toInt(), colIndex(it.groupValues[1]), colIndex(it.groupValues[3]))
            }.toList()
            // Rows and keys are snapshotted because write can add cells to the row being iterated.
            for ((r, row) in sh.rows.entries.toList()) {
                if (sh.name to r in headerRows) continue
                for (c in row.second.keys.toList()) {
                    val t = text(sh, r, c)
                    if (t.isEmpty()) continue
                    // A one-cell "Label: value" is rebuilt in the same cell.
                    val pair = LABEL_RE.find(t)?.takeIf { it.groupValues[2].isNotBlank() }
                    if (pair != null) {
                        val key = normalizeLabel(pair.groupValues[1])
                        if (key !in fields) continue
                        val olds = ArrayList<String>()
                        write(sh, r, c, FillRebuilt(fields, olds, Ref.BooleanRef()).invoke(pair.groupValues[1] to pair.groupValues[2].trim()).toString())
                        old += olds.filter { meaningful(it) }
                        placedKeys += key
                        continue
                    }
                    val key = normalizeLabel(t)
                    val v = fields[key] ?: continue
                    val end = merges.firstOrNull { it.first == r && c in it.second..it.third }?.third ?: c
                    // Example: a label merged over A3:C3 puts its value in D3; an unmerged label
                    // in B3 puts it in C3.
                    val vc = end + 1
                    val was = text(sh, r, vc)
                    // A neighbour that is itself a field label is not overwritten.
                    if (normalizeLabel(was) in fields) continue
                    if (meaningful(was) && was != v) old += was
                    write(sh, r, vc, v)
                    placedKeys += key
                }
            }
        }
        if (placedKeys.isNotEmpty()) notes += "${placedKeys.size} field(s) placed"

        // The title: a row near the top that holds one text and is no header or label.
        if (model.title.isNotBlank()) {
            val sh = sheets.first()
            // Only rows 1 to 3 of the first sheet that aren't header rows qualify; the title row
            // holds exactly one non-empty cell with a letter that is neither a label line nor a
            // field name.
            val titleRow = sh.rows.keys.filter { it <= 3 && sh.name to it !in headerRows }.firstOrNull { r ->
                val filled = sh.rows.getValue(r).second.keys.filter { text(sh, r, it).isNotEmpty() }
                filled.size == 1 && LABEL_RE.find(text(sh, r, filled[0])) == null && normalizeLabel(text(sh, r, filled[0])) !in fields &&
                    text(sh, r, filled[0]).any { it.isLetter() }
            }
            if (titleRow != null) {
                val c = sh.rows.getValue(titleRow).second.keys.first { text(sh, titleRow, it).isNotEmpty() }
                write(sh, titleRow, c, model.title)
            } else notes += "the workbook has no title row — the title is in the file properties only"
            setCoreTitle(parts, model.title)
        }

        // Shared strings no cell uses are dropped, the others renumbered.
        val out = sheets.associate { it.path to it.serialize() }.toMutableMap()
        if (hasSst) {
            val used = sortedSetOf<Int>()
            var refs = 0
            // refs counts every string reference, used the distinct indices.
            for (x in out.values) CELL_RE.findAll(x).forEach { m ->
                if (UniversalFill.XLSX_T_ATTR.find(m.groupValues[1])?.groupValues?.get(1) == "s") {
                    UniversalFill.XLSX_V.find(m.value)?.groupValues?.get(1)?.toIntOrNull()?.let { used += it; refs++ }
                }
            }
            val remap = HashMap<Int, Int>()
            // Example: used {0, 3, 7} maps 0→0, 3→1, 7→2, and the entries are written in that
            // order.
            used.forEachIndexed { i, o -> remap[o] = i }
            for ((p, x) in out) out[p] = CELL_RE.replace(x, XlsxSharedStringRemap(remap))
            val sstXml = parts.getValue("xl/sharedStrings.xml").toString(Charsets.UTF_8)
            // Count attributes are stripped from the original opening tag so its namespaces stay
            // and fresh counts can follow.
            val open = Regex("<sst\\b[^>]*>").find(sstXml)?.value
                ?.replace(Regex("\\scount=\"\\d+\""), "")?.replace(Regex("\\suniqueCount=\"\\d+\""), "")?.removeSuffix(">")
                ?: "<sst xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""
            parts["xl/sharedStrings.xml"] = ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" + open +
                " count=\"$refs\" uniqueCount=\"${used.size}\">" +
                used.joinToString("") { siXml[it] } + "</sst>").toByteArray()
        }
        out.forEach { (p, x) -> parts[p] = x.toByteArray() }
        // Full recalculation is requested when a formula cell was skipped or any sheet contains a
        // formula.
        if (formulas || out.values.any { it.contains("<f") }) {
            parts["xl/workbook.xml"]?.toString(Charsets.UTF_8)?.let { wb ->
                val fixed = if (wb.contains("<calcPr")) wb.replace(Regex("<calcPr\\b"), "<calcPr fullCalcOnLoad=\"1\"")
                    .replace(Regex("(fullCalcOnLoad=\"1\"[^>]*?)\\sfullCalcOnLoad=\"[^\"]*\""), "$1")
                    else wb.replace("</workbook>", "<calcPr fullCalcOnLoad=\"1\"/></workbook>")
                parts["xl/workbook.xml"] = fixed.toByteArray()
            }
            // With calcChain removed, its relationship and content-type override go too, so the
            // package lists no missing part.
            if (parts.remove("xl/calcChain.xml") != null) {
                parts["xl/_rels/workbook.xml.rels"]?.let { r -> parts["xl/_rels/workbook.xml.rels"] =
                    String(r, Charsets.UTF_8).replace(Regex("<Relationship\\b[^>]*calcChain\\.xml\"[^>]*/>"), "").toByteArray() }
                parts["[Content_Types].xml"]?.let { c -> parts["[Content_Types].xml"] =
                    String(c, Charsets.UTF_8).replace(Regex("<Override\\b[^>]*calcChain\\.xml\"[^>]*/>"), "").toByteArray() }
            }
        }
        // The total counts every model row; the Excel line lists where each table's rows went.
        return Filled(OverflowMeasure.zipParts(parts), placed, model.tables.sumOf { it.rows.size }, old.distinct(), notes,
            if (excel.isEmpty()) "Excel: no record rows" else "Excel: " + excel.joinToString("; "))
    }
}
