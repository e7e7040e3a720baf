package com.ralterel.app

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Writes the Drill Record fields into a Drill Record .docx template by editing
 * word/document.xml directly, and puts photos into the image parts of the
 * photo rows.
 *
 * Returns null when the template can't be read or doesn't have the expected
 * Drill Record tables, instead of writing a half-edited document.
 */
object DrillRecordFill {
    data class RecordInput(
        val destination: String,
        val programme: String,
        val contractor: String,
        val dateTime: String,
        val weather: String,
        val wind: String,
        val temperature: String,
        val targetTime: String,
        val achievedTime: String,
        val participants: String,
        val location: String,
        val scenario: List<String>,
        val preparation: List<String>,
        val sequence: List<DrillScenarioFill.TimelineRow>,
        val conclusion: List<String>,
        val actions: List<String>,
        val lessons: List<String>,
        val successful: String,
        val preparedName: String,
        val preparedRole: String,
        val preparedDate: String,
        val approvedName: String,
        val approvedRole: String
    )

    /**
     * photosPlaced is never more than photos.size. photoSlots counts every slot reference,
     * including PNG slots and slots whose part is absent.
     */
    data class FillResult(val bytes: ByteArray, val photosPlaced: Int, val photoSlots: Int)

    // 1x1 JPEG written into photo slots that get no photo.
    private val JPEG_1PX = Base64.getDecoder().decode(
        "/9j/4AAQSkZJRgABAQAAAQABAAD/2wBDAAYEBQYFBAYGBQYHBwYIChAKCgkJChQODwwQFxQYGBcUFhYaHSUfGhsjHBYWICwgIyYnKSopGR8tMC0oMCUoKSj/2wBDAQcHBwoIChMKChMoGhYaKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCj/wAARCAABAAEDASIAAhEBAxEB/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/8QAHwEAAwEBAQEBAQEBAQAAAAAAAAECAwQFBgcICQoL/8QAtREAAgECBAQDBAcFBAQAAQJ3AAECAxEEBSExBhJBUQdhcRMiMoEIFEKRobHBCSMzUvAVYnLRChYkNOEl8RcYGRomJygpKjU2Nzg5OkNERUZHSElKU1RVVldYWVpjZGVmZ2hpanN0dXZ3eHl6goOEhYaHiImKkpOUlZaXmJmaoqOkpaanqKmqsrO0tba3uLm6wsPExcbHyMnK0tPU1dbX2Nna4uPk5ebn6Onq8vP09fb3+Pn6/9oADAMBAAIRAxEAPwD6pooooA//2Q=="
    )

    // Image part extensions that count as photo slots.
    private val PHOTO_EXTS = listOf(".jpg", ".jpeg", ".png")

    private fun blankFor(partName: String): ByteArray {
        // copyOf gives each slot its own array, so the shared blank bytes are never handed out.
        return if (partName.lowercase().endsWith(".png")) CampaignDeck.BLANK_PNG.copyOf() else JPEG_1PX.copyOf()
    }

    /** Matches [xml] spans for the given wordprocessingml tag, honouring nesting
     *  (e.g. table inside a table cell) so inner `</w:tbl>`/`</w:tc>`/etc don't
     *  prematurely close an outer span. Ignores self-closing tags. */
    private fun tagSpans(xml: String, tag: String): List<Span> {
        // `\b` keeps `<w:rPr>` or `<w:tblPr>` from counting as an open `<w:r>` or `<w:tbl>`, and
        // the `(?<!/)` lookbehind keeps a self-closing `<w:r/>` from opening a span.
        val openRe = Regex("<w:$tag\\b[^>]*?(?<!/)>")
        val closeTok = "</w:$tag>"
        val selfClosingRe = Regex("<w:$tag\\b[^>]*/>")
        val spans = mutableListOf<Span>()
        var depth = 0
        var spanStart = -1
        var cursor = 0
        while (cursor < xml.length) {
            val openMatch = openRe.find(xml, cursor)
            val closeIdx = xml.indexOf(closeTok, cursor)
            if (openMatch == null && closeIdx < 0) break
            val openIdx = openMatch?.range?.first ?: Int.MAX_VALUE
            if (openMatch != null && (closeIdx < 0 || openIdx < closeIdx)) {
                val selfClose = selfClosingRe.matchAt(xml, openIdx) != null
                if (!selfClose) {
                    // Only depth-0 spans are returned, so a table nested in a cell stays inside
                    // its outer table's span text. Offsets are into [xml], and edits built from
                    // them must be applied to that same string.
                    if (depth == 0) spanStart = openIdx
                    depth++
                }
                cursor = openMatch.range.last + 1
            } else {
                // A close tag with no matching open tag is stepped over. An open tag that is never
                // closed yields no span.
                if (depth > 0) {
                    depth--
                    if (depth == 0 && spanStart >= 0) {
                        val end = closeIdx + closeTok.length
                        spans.add(Span(spanStart, end, xml.substring(spanStart, end)))
                        spanStart = -1
                    }
                }
                cursor = closeIdx + closeTok.length
            }
        }
        return spans
    }

    /** Every <w:t ...>text</w:t> content in document order — text only, no XML. */
    private fun textOf(xml: String): String =
        Regex("<w:t[^>]*>([^<]*)</w:t>").findAll(xml).joinToString("") { unescape(it.groupValues[1]) }

    internal fun unescape(s: String): String = s
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&apos;", "'").replace("&amp;", "&")

    internal fun escape(s: String): String = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** One <w:t> span is already a closed XML element with a known open tag,
     *  so just swap its text content between open tag and close tag. */
    private fun setTText(tXml: String, text: String): String {
        // add xml:space="preserve" when the text has leading/trailing spaces and the tag lacks it
        val openEnd = tXml.indexOf('>')
        if (openEnd < 0) return tXml
        val open = tXml.substring(0, openEnd + 1)
        val needsPreserve = (text.startsWith(" ") || text.endsWith(" ")) && !open.contains("xml:space")
        // dropLast(1) removes the open tag's ">" before the attribute is appended.
        val newOpen = if (needsPreserve) open.dropLast(1) + " xml:space=\"preserve\">" else open
        return newOpen + escape(text) + "</w:t>"
    }

    /** The <w:r> runs of a paragraph. */
    private fun runSpans(xml: String): List<Span> = tagSpans(xml, "r")

    /** Rewrites a <w:p> span to show [newText]. Markdown text goes through
     *  MarkdownDocx; a multi-line text with bullets becomes one copy of the
     *  paragraph per line. */
    internal fun rewriteParaText(paraXml: String, newText: String): String {
        if (!MarkdownDocx.hasMarkdown(newText)) return rewriteParaPlainText(paraXml, newText)
        val lines = MarkdownDocx.lines(newText)
        // Multi-line text with a bullet becomes one copy of the paragraph per line. Multi-line
        // text without bullets goes into a single paragraph.
        if (lines.size != 1 && lines.any { MarkdownDocx.isBulletLine(it) }) {
            return lines.joinToString("") { line ->
                rewriteParaLine(paraXml, line, MarkdownDocx.isBulletLine(line))
            }
        }
        return rewriteParaLine(paraXml, newText, MarkdownDocx.isBulletLine(newText))
    }

    /** Replaces the first text-bearing run with MarkdownDocx runs for [line],
     *  keeping that run's rPr, and blanks the text of the runs after it. */
    internal fun rewriteParaLine(paraXml: String, line: String, bullet: Boolean): String {
        val runs = runSpans(paraXml)
        if (runs.isEmpty()) {
            // No runs yet: insert the new runs before the closing </w:p>.
            val lastClose = paraXml.lastIndexOf("</w:p>")
            if (lastClose < 0) return paraXml
            val insertion = MarkdownDocx.lineRuns(line, bullet, "", ::escape)
            return paraXml.substring(0, lastClose) + insertion + paraXml.substring(lastClose)
        }
        val textRe = Regex("<w:t[^>]*>([^<]*)</w:t>")
        val firstRun = runs.indexOfFirst { r ->
            textRe.findAll(r.xml).any { it.groupValues[1].isNotEmpty() }
        }.let { if (it < 0) 0 else it }
        val base = runs[firstRun]
        // A base run that is not a simple text run gets plain joined text instead of MarkdownDocx
        // runs.
        if (!MarkdownDocx.isSimpleTextRun(base.xml)) {
            val fallback = MarkdownDocx.plainJoined(line, bullet)
            return rewriteParaPlainText(paraXml, fallback)
        }
        val baseRpr = Regex("<w:rPr>.*?</w:rPr>", RegexOption.DOT_MATCHES_ALL)
            .find(base.xml)?.value.orEmpty()
        val replacement = MarkdownDocx.lineRuns(line, bullet, baseRpr, ::escape)
        val edits = mutableListOf(Edit(base.start, base.end, replacement))
        runs.forEachIndexed { idx, r ->
            if (idx <= firstRun) return@forEachIndexed
            val matches = textRe.findAll(r.xml).toList()
            if (matches.isEmpty()) return@forEachIndexed
            var xml = r.xml
            // Blank every text span in the remaining runs.
            for (m in matches.asReversed()) {
                xml = xml.substring(0, m.range.first) + setTText(m.value, "") + xml.substring(m.range.last + 1)
            }
            edits.add(Edit(r.start, r.end, xml))
        }
        var result = paraXml
        for (e in edits.sortedByDescending { it.start }) {
            result = result.substring(0, e.start) + e.replacement + result.substring(e.end)
        }
        return result
    }

    private fun rewriteParaPlainText(paraXml: String, newText: String): String {
        var result = paraXml
        val runs = runSpans(paraXml)
        val textRe = Regex("<w:t[^>]*>([^<]*)</w:t>")
        // The whole text goes into the first <w:t> of the first run that has text, and every later
        // <w:t> is emptied. Earlier runs hold only empty <w:t> and are left alone.
        val firstRun = runs.indexOfFirst { r -> textRe.findAll(r.xml).any { it.groupValues[1].isNotEmpty() } }
        // No run carries any text at all — paragraph is already a blank
        // placeholder. Insert into the first run that has a <w:t> element.
        if (firstRun < 0) {
            // Blank text written into an all-empty paragraph leaves it unchanged.
            if (newText.isBlank()) return paraXml
            // With no run or no <w:t> at all, a new run goes in before the closing </w:p>.
            val r = runs.firstOrNull { textRe.containsMatchIn(it.xml) } ?: return paraXml.lastIndexOf("</w:p>").let { lastClose ->
                if (lastClose < 0) paraXml else paraXml.substring(0, lastClose) + MarkdownDocx.lineRuns(newText, false, "", ::escape) + paraXml.substring(lastClose)
            }
            val m = textRe.find(r.xml)!!
            var xml = r.xml
            xml = xml.substring(0, m.range.first) + setTText(m.value, newText) + xml.substring(m.range.last + 1)
            result = result.substring(0, r.start) + xml + result.substring(r.end)
            return result
        }
        val edits = mutableListOf<Edit>()
        runs.forEachIndexed { idx, r ->
            val textMatches = textRe.findAll(r.xml).toList()
            if (textMatches.isEmpty() || idx < firstRun) return@forEachIndexed
            var xml = r.xml
            val assignments: List<Pair<MatchResult, String>> = if (idx == firstRun) {
                textMatches.mapIndexed { i, m -> m to if (i == 0) newText else "" }
            } else {
                textMatches.map { it to "" }
            }
            for ((m, value) in assignments.asReversed()) {
                xml = xml.substring(0, m.range.first) + setTText(m.value, value) + xml.substring(m.range.last + 1)
            }
            edits.add(Edit(r.start, r.end, xml))
        }
        // document order = ascending start; apply from the end so earlier spans stay put
        for (e in edits.sortedByDescending { it.start }) {
            result = result.substring(0, e.start) + e.replacement + result.substring(e.end)
        }
        return result
    }

    /** Writes [newText] into the cell's first paragraph and blanks the rest,
     *  preserving the cell's <w:tcPr> and each paragraph's existing formatting. */
    private fun rewriteCellText(cellXml: String, newText: String): String {
        val paras = tagSpans(cellXml, "p")
        if (paras.isEmpty()) return cellXml
        // Later paragraphs are emptied rather than removed, so the cell keeps its paragraph count.
        val edits = paras.mapIndexed { i, p ->
            Edit(p.start, p.end, rewriteParaText(p.xml, if (i == 0) newText else ""))
        }
        var result = cellXml
        for (e in edits.sortedByDescending { it.start }) {
            result = result.substring(0, e.start) + e.replacement + result.substring(e.end)
        }
        return result
    }

    /** Writes [lines] one per existing paragraph in the cell, extending by
     *  cloning the last paragraph when there are more lines than paragraphs. */
    private fun rewriteCellLines(cellXml: String, lines: List<String>): String {
        var result = cellXml
        val paras = tagSpans(cellXml, "p")
        if (paras.isEmpty()) return cellXml
        // Paragraphs beyond the last line are emptied.
        val edits = paras.mapIndexed { i, p ->
            Edit(p.start, p.end, rewriteParaText(p.xml, lines.getOrElse(i) { "" }))
        }.toMutableList()
        if (lines.size > paras.size) {
            val last = paras.last()
            val clones = lines.drop(paras.size).joinToString("") { line ->
                rewriteParaText(last.xml, line)
            }
            // This zero-width insert goes right after the last paragraph. The clones come from the
            // unedited last paragraph, not from its rewritten copy.
            edits.add(Edit(last.end, last.end, clones))
        }
        for (e in edits.sortedByDescending { it.start }) {
            result = result.substring(0, e.start) + e.replacement + result.substring(e.end)
        }
        return result
    }

    /** Cells of a row in document order: <w:tc> cells not inside a content
     *  control, plus content controls not inside a <w:tc>. */
    private fun cellsOf(rowXml: String): List<Span> {
        val tcs = tagSpans(rowXml, "tc")
        val sdtSpans = tagSpans(rowXml, "sdt")
        // Containment uses a strict start comparison. A content control wrapping a whole <w:tc>
        // counts as one cell. A content control inside a cell belongs to that cell.
        val direct = tcs.filter { t ->
            sdtSpans.none { s -> t.start > s.start && t.end <= s.end }
        }
        val sdts = sdtSpans.filter { s ->
            tcs.none { c -> s.start > c.start && s.end <= c.end }
        }
        return (direct + sdts).sortedBy { it.start }
    }

    private fun rowsOf(tableXml: String): List<Span> = tagSpans(tableXml, "tr")
    private fun tablesOf(docXml: String): List<Span> = tagSpans(docXml, "tbl")

    /**
     * "Date & Time:" becomes "date&time", and "Avg. No of Participants" becomes
     * "avg.noofparticipants". Only trailing colons go, so "Wind: 12" becomes "wind:12".
     */
    private fun norm(s: String): String =
        s.lowercase().replace(Regex("\\s+"), "").trimEnd(':')

    private fun applyEdits(xml: String, edits: List<Edit>): String {
        var r = xml
        // Edits are applied from the highest start down so earlier offsets stay valid, and they
        // must not overlap. A zero-width insert at a span's end has a larger start than that
        // span's own replacement, so it is applied first and both land.
        for (e in edits.sortedByDescending { it.start }) {
            r = r.substring(0, e.start) + e.replacement + r.substring(e.end)
        }
        return r
    }

    data class Edit(val start: Int, val end: Int, val replacement: String)

    private val MONTHS = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

    /** "yyyy-MM-dd" → "6-May-26" (the signature row's date cells) — other
     *  formats are written as given. */
    fun formDate(iso: String): String {
        val p = iso.trim().split("-")
        if (p.size != 3) return iso
        val y = p[0].toIntOrNull() ?: return iso
        val m = p[1].toIntOrNull() ?: return iso
        val d = p[2].toIntOrNull() ?: return iso
        /**
         * Only the month is range-checked. The day is written as parsed, without padding, and the
         * year keeps its last two digits zero-padded (5 becomes "05"). Input with a leading '-'
         * splits into four parts and is returned as given.
         */
        if (m !in 1..12) return iso
        return "$d-${MONTHS[m - 1]}-${(y % 100).toString().padStart(2, '0')}"
    }

    fun fill(template: ByteArray, input: RecordInput, photos: List<ByteArray>): FillResult? {
        val parts = mutableMapOf<String, ByteArray>()
        try {
            ZipInputStream(ByteArrayInputStream(template)).use { zin ->
                var entry = zin.nextEntry
                while (entry != null) {
                    // Directory entries are not kept, so they are not written back. A later entry
                    // with the same name replaces an earlier one.
                    if (!entry.isDirectory) parts[entry.name] = zin.readBytes()
                    entry = zin.nextEntry
                }
            }
        } catch (_: Exception) {
            // Any failure while reading the archive gives null. Input that yields no document.xml
            // also gives null at the next step.
            return null
        }
        val docXml = parts["word/document.xml"]?.toString(Charsets.UTF_8) ?: return null

        // Only a document carrying all four Drill Record headings is filled.
        val allText = textOf(docXml).lowercase().replace(Regex("\\s+"), "")
        // The text is all <w:t> content joined with whitespace removed. A heading split across
        // runs, or spaced differently, still matches.
        if (!allText.contains("generalinformation") || !allText.contains("drillscenario")
            || !allText.contains("drillpreparation") || !allText.contains("drillsequence")
        ) return null

        val tables = tablesOf(docXml)
        if (tables.isEmpty()) return null
        val info = tables.firstOrNull { firstCellNorm(it) == "generalinformation" } ?: return null
        val scenario = tables.firstOrNull { firstCellNorm(it) == "drillscenario" } ?: return null
        // startsWith is used because the first cell may also hold text after the label.
        val prepared = tables.firstOrNull { firstCellNorm(it).startsWith("preparedby") } ?: return null
        // The approval table is the first table after the top-level "Approved by"
        // paragraph, falling back to the first other table after the prepared-by table.
        val topLevelP = tagSpans(docXml, "p").filter { s ->
            tables.none { t -> s.start > t.start && s.end <= t.end }
        }
        val approvedLabelIdx = topLevelP.indexOfFirst { norm(textOf(it.xml)) == "approvedby" }
        // The lookup takes the nearest table after the label, whichever table that is.
        val approved = (if (approvedLabelIdx >= 0) {
            val labelEnd = topLevelP[approvedLabelIdx].end
            tables.filter { it.start > labelEnd }.minByOrNull { it.start }
        } else null)
            ?: tables.filter { it.start > prepared.end && it != info && it != scenario }
                .minByOrNull { it.start }

        val edits = mutableListOf<Edit>()

        // ── Table 1: General Information, matched by field label ──
        // A label cell gets its value in the next cell; a cell holding
        // "Label: ..." itself is rewritten as "<Label>: <value>".
        val fills = listOf(
            "destination" to input.destination, "program/facility" to input.programme,
            "contractor" to input.contractor, "date&time" to input.dateTime,
            "weather/seastate" to input.weather, "wind" to input.wind,
            "temperature" to input.temperature, "targettime" to input.targetTime,
            "achievedtime" to input.achievedTime, "avg.noofparticipants" to input.participants,
            "location" to input.location)
        val rawLabels = mapOf(
            "destination" to "Destination", "program/facility" to "Program/Facility",
            "contractor" to "Contractor", "date&time" to "Date & Time",
            "weather/seastate" to "Weather / Sea State", "wind" to "Wind",
            "temperature" to "Temperature", "targettime" to "Target Time",
            "achievedtime" to "Achieved Time", "avg.noofparticipants" to "Avg. No of Participants",
            "location" to "Location")
        val infoRowEdits = mutableListOf<Edit>()
        for (row in rowsOf(info.xml)) {
            val cells = cellsOf(row.xml)
            val rowEdits = mutableListOf<Edit>()
            for (ci in cells.indices) {
                val label = norm(textOf(cells[ci].xml))
                for ((key, value) in fills) {
                    when {
                        label == key -> {
                            if (ci + 1 < cells.size) {
                                val valueCell = cells[ci + 1]
                                rowEdits.add(Edit(valueCell.start, valueCell.end, rewriteCellText(valueCell.xml, value)))
                            }
                            break
                        }
                        // This branch is reached when the label cell also holds its value, as
                        // "wind:12" does for key "wind". The first matching key in fills wins.
                        label.startsWith("$key:") -> {
                            val cell = cells[ci]
                            val displayLabel = rawLabels[key] ?: key
                            // A blank value leaves "Label:" with no trailing space.
                            val newText = if (value.isBlank()) "$displayLabel:" else "$displayLabel: $value"
                            rowEdits.add(Edit(cell.start, cell.end, rewriteCellText(cell.xml, newText)))
                            break
                        }
                    }
                }
            }
            if (rowEdits.isNotEmpty()) {
                // Edits nest by level. Cell offsets are into the row, row offsets into the table,
                // and table offsets into document.xml, so each level is applied to its own string
                // before the result moves up a level.
                infoRowEdits.add(Edit(row.start, row.end, applyEdits(row.xml, rowEdits)))
            }
        }
        if (infoRowEdits.isNotEmpty()) edits.add(Edit(info.start, info.end, applyEdits(info.xml,
            infoRowEdits)))

        // ── Table 2: Drill Scenario ──
        val scenarioEdits = mutableListOf<Edit>()
        // Sections 3 and 8 have no body handling. Rows between the Drill Sequence heading and the
        // Start Time header, and non-drawing rows under Drill Photos, stay as they are. Heading
        // rows themselves are never rewritten.
        var section = 0 // 1 scenario, 2 preparation, 3 sequence, 4 sequence rows, 5 conclusion, 6 actions, 7 lessons, 8 photos
        var seqIdx = 0
        var sectionFilled = false
        var cursorTableEnd = -1
        var lastSeqRow: Span? = null
        for (row in rowsOf(scenario.xml)) {
            val cells = cellsOf(row.xml)
            if (cells.isEmpty()) continue
            // Rows holding drawings (the photos) are left alone here.
            if (row.xml.contains("<w:drawing")) continue
            val label = norm(textOf(cells.first().xml))
            when (label) {
                "drillscenario" -> { section = 1; sectionFilled = false }
                "drillpreparation" -> { section = 2; sectionFilled = false }
                "drillsequence" -> section = 3
                "starttime" -> section = 4
                "conclusion/suggestionsforimprovement" -> { section = 5; sectionFilled = false }
                "actiontobetaken" -> { section = 6; sectionFilled = false }
                "lessonslearned" -> { section = 7; sectionFilled = false }
                "drillphotos" -> section = 8
                else -> {
                    if (label.startsWith("wasthedrillsuccessful?")) {
                        // Two checkbox content controls get their glyphs set;
                        // otherwise the choice is written into the label cell.
                        val sdts = Regex("(?s)<w:sdt\\b[^>]*>.*?</w:sdt>").findAll(row.xml)
                            .toList().filter { m ->
                                textOf(m.value).let { it == "\u2612" || it == "\u2610" }
                            }
                        // The first two glyph-only content controls in row order are taken as Yes,
                        // then No. Any answer other than YES or NO, in any case, leaves both
                        // unchecked.
                        if (sdts.size >= 2) {
                            val a = input.successful.uppercase()
                            val (post, prt) = when (a) {
                                "YES" -> "\u2612" to "\u2610"
                                "NO" -> "\u2610" to "\u2612"
                                else -> ("\u2610" to "\u2610")
                            }
                            // preserve the sdt's wrapper and its rPr; swap
                            // only the inner checkbox glyph
                            val tMatch = Regex("<w:t[^>]*>(\u2612|\u2610)</w:t>")
                            val sdtEdits = sdts.take(2).mapIndexed { i, m ->
                                val tm = tMatch.find(m.value)
                                val repl = if (tm == null) m.value else
                                    m.value.substring(0, tm.range.first) +
                                    setTText(tm.value, listOf(post, prt)[i]) +
                                    m.value.substring(tm.range.last + 1)
                                Edit(m.range.first, m.range.last + 1, repl)
                            }
                            scenarioEdits.add(Edit(row.start, row.end, applyEdits(row.xml, sdtEdits)))
                        } else {
                        val choice = when (input.successful.uppercase()) {
                            "YES" -> "\u2612 Yes \u2610 No"
                            "NO" -> "\u2610 Yes \u2612 No"
                            else -> "\u2610 Yes \u2610 No"
                        }
                        val target = cells.first()
                        val withChoice = rewriteCellText(target.xml, "Was the drill successful? $choice")
                        scenarioEdits.add(Edit(row.start, row.end, applyEdits(row.xml, listOf(
                            Edit(target.start, target.end, withChoice)))))
                        }
                        // Later rows stay untouched until the next heading sets a section.
                        section = 0
                    } else when (section) {
                        1, 2, 5, 6, 7 -> {
                            val lines = when (section) {
                                1 -> input.scenario
                                2 -> input.preparation
                                5 -> input.conclusion
                                6 -> input.actions
                                else -> input.lessons
                            }
                            // The section's first body row takes all lines; later rows are blanked.
                            val newRow = if (!sectionFilled) {
                                // Only the first cell gets the lines. Other cells of that row keep
                                // their content.
                                val cell = cells.first()
                                val filled = rewriteCellLines(cell.xml, lines)
                                sectionFilled = true
                                applyEdits(row.xml, listOf(Edit(cell.start, cell.end, filled)))
                            } else {
                                applyEdits(row.xml, cells.map { c -> Edit(c.start, c.end, rewriteCellText(c.xml, "")) })
                            }
                            scenarioEdits.add(Edit(row.start, row.end, newRow))
                        }
                        4 -> {
                            cursorTableEnd = row.end
                            val newRow = if (seqIdx < input.sequence.size) {
                                val t = input.sequence[seqIdx++]
                                // Cells take time, duration, activity and comment in that order,
                                // and cells past the fourth are emptied. Template rows past the
                                // end of the sequence are emptied.
                                val vals = listOf(t.time, t.duration, t.activity, t.comment)
                                val rowEdits = cells.mapIndexed { i, c ->
                                    Edit(c.start, c.end, rewriteCellText(c.xml, vals.getOrElse(i) { "" }))
                                }
                                applyEdits(row.xml, rowEdits)
                            } else {
                                val rowEdits = cells.map { c -> Edit(c.start, c.end, rewriteCellText(c.xml, "")) }
                                applyEdits(row.xml, rowEdits)
                            }
                            scenarioEdits.add(Edit(row.start, row.end, newRow))
                            lastSeqRow = row
                        }
                    }
                }
            }
        }

        // Sequence entries left over (plan longer than the table) become
        // copies of the last sequence row, inserted after it.
        val templateRow = lastSeqRow
        // lastSeqRow and cursorTableEnd are set together, so a non-null row means cursorTableEnd
        // is its end.
        if (seqIdx < input.sequence.size && templateRow != null) {
            val tmplCells = cellsOf(templateRow.xml)
            val extra = buildString {
                while (seqIdx < input.sequence.size) {
                    val t = input.sequence[seqIdx++]
                    val vals = listOf(t.time, t.duration, t.activity, t.comment)
                    val rowEdits = tmplCells.mapIndexed { i, c ->
                        Edit(c.start, c.end, rewriteCellText(c.xml, vals.getOrElse(i) { "" }))
                    }
                    append(applyEdits(templateRow.xml, rowEdits))
                }
            }
            // cursorTableEnd is the end of the last sequence row within scenario.xml, so the extra
            // rows follow it. They are built from that row's template text, not its rewritten
            // text.
            scenarioEdits.add(Edit(cursorTableEnd, cursorTableEnd, extra))
        }
        if (scenarioEdits.isNotEmpty()) {
            edits.add(Edit(scenario.start, scenario.end, applyEdits(scenario.xml, scenarioEdits)))
        }

        // ── Signature rows: Prepared by / Approved by ──
        fillSignature(edits, prepared, input.preparedName, input.preparedRole,
            formDate(input.preparedDate))
        if (approved != null) {
            // The approval date is passed as "", so its date control is emptied.
            fillSignature(edits, approved, input.approvedName, input.approvedRole, "")
        }

        val newDoc = applyEdits(docXml, edits)
        parts["word/document.xml"] = newDoc.toByteArray(Charsets.UTF_8)

        // ── Photos: each image part referenced from a drawing row of the
        // scenario table is a slot; fill it with a photo or a blank. ──
        val rels = parts["word/_rels/document.xml.rels"]?.toString(Charsets.UTF_8).orEmpty()
        // map rId → media part path
        val relMap = mutableMapOf<String, String>()
        // Only Relationship elements with Id written before Target are matched. A later duplicate
        // Id replaces an earlier one.
        Regex("<Relationship[^>]*Id=\"([^\"]+)\"[^>]*Target=\"([^\"]+)\"").findAll(rels).forEach { m ->
            relMap[m.groupValues[1]] = m.groupValues[2]
        }
        val photoSlots = rowsOf(scenario.xml)
            .filter { it.xml.contains("<w:drawing") }
            .flatMap { row ->
                Regex("<a:blip[^>]*r:embed=\"([^\"]+)\"").findAll(row.xml).map { it.groupValues[1] }.toList()
            }
            .mapNotNull { id ->
                relMap[id]?.let { t ->
                    val path = if (t.startsWith("/")) t.substring(1) else t
                    // Targets are taken as relative to word/. For example, "media/image3.jpeg"
                    // gives "word/media/image3.jpeg", and "/word/media/x.png" gives
                    // "word/media/x.png".
                    if (path.startsWith("word/")) path else "word/$path"
                }
            }
            .filter { p -> PHOTO_EXTS.any { p.lowercase().endsWith(it) } }
        var placed = 0
        // An image part referenced by two drawings is listed twice and written twice, so the later
        // write wins. Slots whose part is absent count in photoSlots but are not written. Photos
        // beyond the non-PNG slots are not used.
        for (path in photoSlots) {
            if (path in parts) {
                // PNG slots always get the blank; photos go into the other slots in order.
                if (!path.lowercase().endsWith(".png") && placed < photos.size) {
                    parts[path] = photos[placed]; placed++
                } else {
                    parts[path] = blankFor(path)
                }
            }
        }

        val out = ByteArrayOutputStream()
        // [Content_Types].xml is written as the first entry. The rest follow in the template's
        // entry order, because mutableMapOf keeps insertion order.
        ZipOutputStream(out).use { zout ->
            parts["[Content_Types].xml"]?.let { putEntry(zout, "[Content_Types].xml", it) }
            for ((name, data) in parts) {
                if (name == "[Content_Types].xml") continue
                putEntry(zout, name, data)
            }
        }
        return FillResult(out.toByteArray(), placed, photoSlots.size)
    }

    private fun firstCellNorm(table: Span): String {
        // "" matches no heading, so a table with no row or cell is never picked by heading.
        val row = rowsOf(table.xml).firstOrNull() ?: return ""
        val cell = cellsOf(row.xml).firstOrNull() ?: return ""
        return norm(textOf(cell.xml))
    }

    private fun fillSignature(edits: MutableList<Edit>, table: Span,
                              name: String, role: String, date: String) {
        val row = rowsOf(table.xml).firstOrNull() ?: return
        val cells = cellsOf(row.xml)
        if (cells.isEmpty()) return
        val rowEdits = mutableListOf<Edit>()
        val labelCell = cells[0]
        val label = norm(textOf(labelCell.xml))
        // In the "Prepared by" table the label stays at the start of the cell. In any other table
        // the first cell takes the name alone. The role goes into the third cell, and the second
        // cell is left as it is.
        if (label.startsWith("preparedby")) {
            rowEdits.add(Edit(labelCell.start, labelCell.end, rewriteCellText(labelCell.xml, "Prepared by: " + name)))
        } else {
            rowEdits.add(Edit(labelCell.start, labelCell.end, rewriteCellText(labelCell.xml, name)))
        }
        if (cells.size > 2) {
            val roleCell = cells[2]
            rowEdits.add(Edit(roleCell.start, roleCell.end, rewriteCellText(roleCell.xml, role)))
        }
        // Date: last cell that is a content control
        cells.lastOrNull { it.xml.startsWith("<w:sdt") }?.let { c ->
            rowEdits.add(Edit(c.start, c.end, rewriteCellText(c.xml, date)))
        }
        if (rowEdits.isNotEmpty()) {
            val newRow = applyEdits(row.xml, rowEdits)
            edits.add(Edit(table.start, table.end, applyEdits(table.xml, listOf(
                Edit(row.start, row.end, newRow)))))
        }
    }

    private fun putEntry(out: ZipOutputStream, name: String, bytes: ByteArray) {
        out.putNextEntry(ZipEntry(name))
        out.write(bytes)
        out.closeEntry()
    }

    data class Span(val start: Int, val end: Int, val xml: String)
}
