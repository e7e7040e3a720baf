/*
 * Reads an .xlsx workbook held in memory and turns its scorecard table into normalised rows. parse
 * unzips every entry into a path-to-bytes map and decodes the shared-string table. It then walks
 * the worksheets in workbook order, turning each into a row-to-column-to-text grid limited to
 * columns A..J. Only the first sheet with a recognisable header row in its first twelve rows is
 * converted; its data rows are filtered and normalised, and its anchored drawings in the two photo
 * columns are attached to those rows. Every failure on that path comes back as a Fail reason
 * rather than an exception.
 */
package com.ralterel.app

import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.util.zip.ZipInputStream

/**
 * Read-only importer for Weekly Scorecard workbooks (structure-sniffing
 * strategy: locate the layout outside-in, tolerate drift, fail with a reason).
 * Needs no third-party library: an .xlsx is a ZIP of XML parts (java.util.zip
 * + cell regexes, the safe subset — no external entities, no DTD path).
 *
 * parse(bytes) returns Ok(rows) or Fail(reason); container/format errors are
 * reported as Fail, never thrown.
 */
object ScorecardImport {

    /**
     * Returned when the bytes do not unzip, or the archive holds neither a workbook part nor a
     * numbered sheet part.
     */
    const val REASON_NOT_WORKBOOK = "not a valid Excel file"
    /**
     * Returned when the archive is a workbook but no sheet has a header row.
     */
    const val REASON_NOT_LAYOUT = "not a Weekly Scorecard layout"
    /**
     * Returned when a header row was found but no row below it passed the data-row filters.
     */
    const val REASON_NO_ROWS = "no observation rows found"
    const val REASON_NOT_XLSX = "only Excel scorecards can be imported"

    const val PHONE_SUBFOLDER = "reports"

    /**
     * One populated data row, pre-normalised:
     *  - element is the canonical vocabulary string when it matches (else raw)
     *  - correctiveAction is null for the no-action sentinels
     *  - closedDate is ISO yyyy-MM-dd, null unless the column held a real date
     *  - openPhoto/closeoutPhoto are the image bytes anchored in their photo
     *    columns, or null if none were anchored
     */
    data class Row(
        val itemNo: Int,
        val element: String,
        val summary: String,
        val furtherAction: String,
        val responsible: String,
        val correctiveAction: String?,
        val closed: Boolean,
        val closedDate: String?,
        val openPhoto: ByteArray? = null,
        val closeoutPhoto: ByteArray? = null,
    )

    /**
     * Ok always carries at least one row, because parseRows returns Fail for an empty list.
     */
    sealed class ParseResult {
        class Ok(val rows: List<Row>) : ParseResult()
        class Fail(val reason: String) : ParseResult()
    }

    // ---- container + XML walking ----------------------------------------

    fun parse(bytes: ByteArray): ParseResult {
        // Any throwable raised while unzipping, such as a malformed or truncated archive, becomes
        // the not-a-workbook reason.
        val parts: LinkedHashMap<String, ByteArray> = try {
            unzip(bytes)
        } catch (e: Throwable) {
            return ParseResult.Fail(REASON_NOT_WORKBOOK)
        }
        // && binds tighter than ||, so this fails on an empty archive, or when there is neither
        // xl/workbook.xml nor any xl/worksheets/sheetN.xml.
        if (parts.isEmpty() || !parts.containsKey("xl/workbook.xml") &&
            !parts.keys.any { it.matches(Regex("""xl/worksheets/sheet\d+\.xml""")) }
        ) return ParseResult.Fail(REASON_NOT_WORKBOOK)

        // Without a sharedStrings part the table is empty, so every shared-string cell reads as
        // "".
        val shared = parseSharedStrings(
            parts["xl/sharedStrings.xml"]?.let { String(it, Charsets.UTF_8) } ?: "")

        // The first sheet with a header wins, and later sheets are never looked at.
        for ((sheetPath, sheetXml) in sheetParts(parts)) {
            val grid = parseSheet(sheetXml, shared)
            val hdr = findHeaderRow(grid) ?: continue
            // Photos are gathered only for the sheet that produced the grid.
            return parseRows(grid, hdr, photosForSheet(parts, sheetPath))
        }
        return ParseResult.Fail(REASON_NOT_LAYOUT)
    }

    @Suppress("NestedBlockDepth") // ZIP entry iteration inherently nests
    private fun unzip(bytes: ByteArray): LinkedHashMap<String, ByteArray> {
        val out = LinkedHashMap<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zis ->
            var e = zis.nextEntry
            while (e != null) {
                // readBytes drains the current entry up to its end; a repeated entry name
                // overwrites the earlier bytes.
                if (!e.isDirectory) out[e.name] = zis.readBytes()
                e = zis.nextEntry
            }
        }
        return out
    }

    private val SI_RE = Regex("""<si>(.*?)</si>""", RegexOption.DOT_MATCHES_ALL)
    /**
     * Also matches each rich-text run's <t>, so runs are concatenated, e.g. runs "Ab" and "c" give
     * "Abc"; a self-closing <t/> is not matched.
     */
    internal val T_RE = Regex("""<t(\s[^>]*)?>([^<]*)</t>""")

    private fun parseSharedStrings(xml: String): List<String> {
        if (xml.isBlank()) return emptyList()
        // One string per <si>, so the list position equals the shared-string index that "s" cells
        // hold.
        return SI_RE.findAll(xml).map { m -> T_RE.findAll(m.value).joinToString("") { unesc(it.groupValues[2]) } }.toList()
    }

    /** (path, xml) for each sheet, in workbook order when the map is intact. */
    private fun sheetParts(parts: Map<String, ByteArray>): List<Pair<String, String>> {
        val wbXml = parts["xl/workbook.xml"]?.let { String(it, Charsets.UTF_8) }
        val relsXml = parts["xl/_rels/workbook.xml.rels"]?.let { String(it, Charsets.UTF_8) }
        if (wbXml != null && relsXml != null) {
            val rid = LinkedHashMap<String, String>()
            // Maps relationship Id to Target; Relationship elements whose Target attribute comes
            // before Id are not matched.
            for (m in Regex("""<Relationship[^>]*\bId="([^"]+)"[^>]*\bTarget="([^"]+)"""")
                .findAll(relsXml)) rid[m.groupValues[1]] = m.groupValues[2]
            val ordered = Regex("""<sheet\b[^>]*\br:id="([^"]+)"""").findAll(wbXml).mapNotNull { m ->
                val target = rid[m.groupValues[1]] ?: return@mapNotNull null
                // Targets are relative to xl/, e.g. "worksheets/sheet1.xml" becomes
                // "xl/worksheets/sheet1.xml", and "/xl/worksheets/sheet2.xml" is trimmed to
                // "xl/worksheets/sheet2.xml".
                val path = target.trimStart('/').let { if (it.startsWith("xl/")) it else "xl/$it" }
                parts[path]?.let { path to String(it, Charsets.UTF_8) }
            }.toList()
            // If no sheet resolves through the relationships, the name-based fallback below is
            // used.
            if (ordered.isNotEmpty()) return ordered
        }
        // Sorting on the number keeps sheet10 after sheet2, which a plain string sort would not.
        return parts.keys.filter { it.matches(Regex("""xl/worksheets/sheet\d+\.xml""")) }
            .sortedBy { Regex("""sheet(\d+)\.xml""").find(it)?.groupValues?.get(1)?.toIntOrNull() ?: 0 }
            .mapNotNull { p -> parts[p]?.let { p to String(it, Charsets.UTF_8) } }
    }

    // ---- photos ----------------------------------------------------------

    /**
     * The Element Photo (column D) and CA Closed Photo (column H) are anchored
     * drawings. One entry per anchor in either photo column of one sheet:
     * first and last anchored sheet row, close-out flag, embedded image bytes.
     */
    private data class AnchoredPhoto(
        val sheetRow: Int, val sheetRowTo: Int, val closeout: Boolean, val bytes: ByteArray,
    )

    /**
     * Follows sheet rels to the first drawing relationship, then drawing rels to media files; any
     * missing link returns an empty list.
     */
    private fun photosForSheet(parts: Map<String, ByteArray>, sheetPath: String): List<AnchoredPhoto> {
        val out = mutableListOf<AnchoredPhoto>()
        /**
         * The rels part is named after the sheet file, e.g. xl/worksheets/sheet1.xml looks up
         * xl/worksheets/_rels/sheet1.xml.rels.
         */
        val sheetRels = parts["xl/worksheets/_rels/${sheetPath.substringAfterLast('/')}.rels"]
            ?.let { String(it, Charsets.UTF_8) } ?: return out
        val drawingTarget = Regex("""<Relationship[^>]*\bType="[^"]*/drawing"[^>]*\bTarget="([^"]+)"""")
            .find(sheetRels)?.groupValues?.get(1) ?: return out
        val drawingName = drawingTarget.substringAfterLast('/') // "../drawings/drawing1.xml"
        val drawingXml = parts["xl/drawings/$drawingName"]?.let { String(it, Charsets.UTF_8) } ?: return out
        val drawingRels = parts["xl/drawings/_rels/$drawingName.rels"]
            ?.let { String(it, Charsets.UTF_8) } ?: return out
        val rid = LinkedHashMap<String, String>()
        for (m in Regex("""<Relationship[^>]*\bId="([^"]+)"[^>]*\bTarget="([^"]+)"""")
            .findAll(drawingRels)) rid[m.groupValues[1]] = m.groupValues[2]

        /**
         * Only two-cell and one-cell anchors are read.
         */
        val anchorRe = Regex("""<xdr:(?:twoCellAnchor|oneCellAnchor)[^>]*>(.*?)</xdr:(?:twoCellAnchor|oneCellAnchor)>""", RegexOption.DOT_MATCHES_ALL)
        /**
         * Requires col, colOff and row to appear in that order inside <xdr:from>.
         */
        val fromCol = Regex("""<xdr:from>\s*<xdr:col>(\d+)</xdr:col>\s*<xdr:colOff>\d+</xdr:colOff>\s*<xdr:row>(\d+)</xdr:row>""")
        val toRow = Regex("""<xdr:to>\s*<xdr:col>(\d+)</xdr:col>\s*<xdr:colOff>\d+</xdr:colOff>\s*<xdr:row>(\d+)</xdr:row>""")
        val embed = Regex("""r:embed="(rId\d+)"""")
        for (a in anchorRe.findAll(drawingXml)) {
            val block = a.groupValues[1]
            val from = fromCol.find(block) ?: continue
            val col = from.groupValues[1].toIntOrNull() ?: continue
            // 0-based anchor columns: D (3) is the element photo, H (7) the close-out photo
            if (col != 3 && col != 7) continue
            val closeout = col == 7
            val rId = embed.find(block)?.groupValues?.get(1) ?: continue
            val imgName = rid[rId] ?: continue
            val file = imgName.substringAfterLast('/')  // ../media/image1.png
            if (!file.matches(Regex("""(?i).+\.(png|jpg|jpeg)$"""))) continue  // PNG or JPEG only
            val bytes = parts["xl/media/$file"] ?: continue
            // Anchor rows are 0-based, so an anchor at row 4 is sheet row 5.
            val row = from.groupValues[2].toIntOrNull()?.plus(1) ?: continue // 0-based -> 1-based
            val to = toRow.find(block)?.groupValues?.get(2)?.toIntOrNull()?.plus(1)
            // A one-cell anchor has no <xdr:to>, so its span collapses to its start row; a to-row
            // before the start row also collapses.
            out += AnchoredPhoto(row, if (to != null && to >= row) to else row, closeout, bytes)
        }
        return out
    }

    private fun attrs(open: String): Map<String, String> =
        ATTR_RE.findAll(open).associate { it.groupValues[1] to it.groupValues[2] }
    private val ATTR_RE = Regex("""(\w[\w:]*)="([^"]*)"""")

    /**
     * Letters form a base-26 number with no zero digit: "C" gives 3 and "AA" gives 27; any
     * non-uppercase letter gives -1.
     */
    private fun colIndex(letters: String): Int {
        var n = 0
        for (ch in letters) {
            if (ch !in 'A'..'Z') return -1
            n = n * 26 + (ch - 'A' + 1)
        }
        return n
    }

    /**
     * Numeric and boolean cells return the raw <v> text, so dates arrive as serial numbers for
     * parseDate; an out-of-range shared index yields "".
     */
    private fun cellValue(open: String, inner: String, shared: List<String>): String = when (attrs(open)["t"]) {
        "s" -> Regex("""<v[^>]*>(\d+)</v>""").find(inner)?.groupValues?.get(1)?.toIntOrNull()
            ?.let { shared.getOrNull(it) } ?: ""
        "inlineStr" -> T_RE.findAll(inner).joinToString("") { unesc(it.groupValues[2]) }
        "str" -> Regex("""<v[^>]*>([^<]*)</v>""").find(inner)?.let { unesc(it.groupValues[1]) } ?: ""
        "e" -> "" // cell error
        else -> Regex("""<v[^>]*>([^<]*)</v>""").find(inner)?.let { unesc(it.groupValues[1]) } ?: ""
    }

    /**
     * For self-closing rows and cells group 2 is empty, so they contribute no cells.
     */
    private val ROW_RE = Regex("""<row\b([^>]*?)(?:/>|>(.*?)</row>)""", RegexOption.DOT_MATCHES_ALL)
    private val CELL_RE = Regex("""<c\b([^>]*?)(?:/>|>(.*?)</c>)""", RegexOption.DOT_MATCHES_ALL)

    /** rowNum -> {colIndex -> string} for letter columns A..J (1..10). */
    private fun parseSheet(xml: String, shared: List<String>): Map<Int, Map<Int, String>> {
        val grid = LinkedHashMap<Int, Map<Int, String>>()
        for (row in ROW_RE.findAll(xml)) {
            // Rows and cells without an r attribute are dropped, since their position cannot be
            // known.
            val rnum = attrs(row.groupValues[1])["r"]?.toIntOrNull() ?: continue
            val cols = LinkedHashMap<Int, String>()
            for (cell in CELL_RE.findAll(row.groupValues[2])) {
                val ref = attrs(cell.groupValues[1])["r"] ?: continue
                val letters = ref.takeWhile { it.isLetter() }
                val idx = colIndex(letters)
                // Only A..J are kept: J (10) is the last column read, the closed date.
                if (idx in 1..10) cols[idx] = cellValue(cell.groupValues[1], cell.groupValues[2], shared)
            }
            // Rows with no kept cells are left out of the grid.
            if (cols.isNotEmpty()) grid[rnum] = cols
        }
        return grid
    }

    // ---- structure sniffing ----------------------------------------------

    private fun norm(s: String): String =
        s.lowercase().replace(Regex("[^a-z0-9 ]"), " ").replace(Regex("\\s+"), " ").trim()

    /**
     * e.g. "Item No." normalises to "item no", which contains "item"; column B must read exactly
     * "elements" after normalising.
     */
    private fun isHeaderRow(cols: Map<Int, String>): Boolean {
        val a = norm(cols[1] ?: "")
        val b = norm(cols[2] ?: "")
        val c = norm(cols[3] ?: "") // C: Observation Summary
        return "item" in a && b == "elements" && ("summary" in c || "obervation" in c)
    }

    private fun findHeaderRow(grid: Map<Int, Map<Int, String>>): Int? {
        // Only rows 1..12 are searched, and the first match is returned.
        for (r in 1..12) grid[r]?.let { if (isHeaderRow(it)) return r }
        return null
    }

    private fun parseRows(
        grid: Map<Int, Map<Int, String>>,
        headerRow: Int,
        photos: List<AnchoredPhoto> = emptyList(),
    ): ParseResult {
        val out = mutableListOf<Row>()
        // Parallel to out: grids[i] is the sheet row that produced out[i], used later to map photo
        // anchors onto rows.
        val grids = mutableListOf<Int>()
        // Grid rows are sorted so output follows sheet order whatever the XML order was.
        for ((rnum, cols) in grid.entries.sortedBy { it.key }) {
            if (rnum <= headerRow) continue
            val itemNo = cols[1]?.trim()?.toIntOrNull() ?: continue // skip stray empty rows
            // Item numbers outside 1..31 are skipped, not treated as errors.
            if (itemNo !in 1..31) continue
            val element = cols[2]?.trim().orEmpty()
            val summary = cols[3]?.trim().orEmpty()
            if (summary.isEmpty()) continue
            if (summary == "0") continue // placeholder summary
            // A described row without an element fails the whole import, not just that row.
            if (element.isEmpty()) return ParseResult.Fail("row $rnum has observation text but no element")

            // A case-insensitive match returns the Vocab.ELEMENTS spelling; otherwise the raw text
            // is kept.
            val canonical = Vocab.ELEMENTS.firstOrNull { it.equals(element, ignoreCase = true) } ?: element
            // Column E; blank or unrecognised text becomes "Yes".
            val furtherRaw = cols[5]?.trim().orEmpty()
            val further = when {
                furtherRaw.equals("Yes", true) -> "Yes"
                furtherRaw.equals("No", true) -> "No"
                else -> "Yes" // anything else counts as needing follow-up
            }
            // Column F; N/A variants become an empty string.
            val responsible = cols[6]?.trim().orEmpty().let { if (it == "" || it == "N/A" || it == "n/a") "" else it }
            val corrective = cols[7]?.trim().orEmpty().let {
                if (it == "" || it == "N/A" || it == "n/a" || it == "Corrective Action Required") null else it
            }
            val closed = cols[9]?.trim().orEmpty().equals("Closed", ignoreCase = true)
            val closedDate = parseDate(cols[10]?.trim().orEmpty())
            out += Row(itemNo, canonical, summary, further, responsible, corrective, closed, closedDate)
            grids += rnum
        }
        if (out.isEmpty()) return ParseResult.Fail(REASON_NO_ROWS)

        // image anchors -> rows: exact row match first, else the uniquely
        // containing span
        val gridSet = grids.toSet()
        val claimed = HashSet<AnchoredPhoto>()
        // Exact pass: a photo whose start row is a data row fills that row's slot for its kind
        // only if the slot is still empty, so the first such photo wins.
        for (p in photos) {
            if (p.sheetRow !in gridSet) continue
            val i = grids.indexOf(p.sheetRow)
            val r = out[i]
            if (p.closeout && r.closeoutPhoto == null) { out[i] = r.copy(closeoutPhoto = p.bytes); claimed += p }
            else if (!p.closeout && r.openPhoto == null) { out[i] = r.copy(openPhoto = p.bytes); claimed += p }
        }
        // Span pass for photos not yet claimed: e.g. an anchor spanning rows 4..6 where only row 6
        // is a data row attaches to row 6; a span covering two data rows is ignored.
        for (p in photos) {
            if (p in claimed) continue
            val hits = grids.filter { it in p.sheetRow..p.sheetRowTo }
            if (hits.size != 1) continue // ambiguous -> ignore this photo
            val i = grids.indexOf(hits[0]); val r = out[i]
            if (p.closeout && r.closeoutPhoto == null) out[i] = r.copy(closeoutPhoto = p.bytes)
            else if (!p.closeout && r.openPhoto == null) out[i] = r.copy(openPhoto = p.bytes)
        }
        return ParseResult.Ok(out)
    }

    /**
     * Returns ISO yyyy-MM-dd text or null; null covers blanks, N/A and anything unparseable.
     */
    private fun parseDate(raw: String): String? {
        if (raw.isBlank() || raw == "N/A" || raw == "n/a") return null
        raw.toDoubleOrNull()?.let { n ->
            // Excel serial (days since 1899-12-30), sanity-ranged
            if (n < 1 || n > 80000) return null
            return try {
                // The fractional part is truncated and the serial is shifted by 25569 onto epoch
                // days; years outside 2000..2100 give null.
                val d = LocalDate.ofEpochDay(n.toLong() - 25569)
                if (d.year in 2000..2100) d.toString() else null
            } catch (e: Exception) { null }
        }
        // ISO yyyy-MM-dd or day-first dd/MM/yyyy (also dd-MM-yyyy)
        Regex("""^(\d{4})-(\d{2})-(\d{2})$""").find(raw)?.let { m ->
            return try { LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt()).toString() }
            catch (e: Exception) { null }
        }
        // Read day-first, so the first two digits are always the day; the two separators may
        // differ, and invalid values such as month 13 throw and give null.
        Regex("""^(\d{2})[/-](\d{2})[/-](\d{4})$""").find(raw)?.let { m ->
            return try { LocalDate.of(m.groupValues[3].toInt(), m.groupValues[2].toInt(), m.groupValues[1].toInt()).toString() }
            catch (e: Exception) { null }
        }
        return null
    }

    /**
     * Text without '&' is returned as is.
     */
    internal fun unesc(s: String): String {
        if (!s.contains('&')) return s
        // &amp; is replaced after the other named entities so that "&amp;lt;" ends as "&lt;"
        // rather than "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&")
            .replace(Regex("&#(\\d+);")) { m ->
                val cp = m.groupValues[1].toIntOrNull()
                // invalid/out-of-range code points are dropped rather than thrown on
                if (cp != null && cp in 1..0x10FFFF) String(Character.toChars(cp)) else ""
            }
            .replace(Regex("&#x([0-9a-fA-F]+);")) { m ->
                val cp = m.groupValues[1].toIntOrNull(16)
                // Hex references follow the same rule: zero and values above 0x10FFFF are dropped.
                if (cp != null && cp in 1..0x10FFFF) String(Character.toChars(cp)) else ""
            }
    }
}
