package com.ralterel.app

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Fills the drill scenario and evacuation plan Word template from a [DrillInput].
 *
 * The template's own structure is kept: cover table, body paragraphs, the
 * Time Sequence table and the signature table. Only their text is swapped,
 * and the Time Sequence and scenario paragraphs grow to the rows supplied.
 */
object DrillScenarioFill {

    /** One row of the Time Sequence table. */
    data class TimelineRow(
        val time: String,
        val duration: String = "",
        val activity: String,
        val comment: String = ""
    )

    /** Everything written into the drill plan. */
    data class DrillInput(
        val dateTime: String,
        val venue: String,
        val siteLocation: String,
        val projectName: String,
        val contractor: String,
        val drillType: String,
        val targetTime: String,
        val scenario: List<String>,
        val timeline: List<TimelineRow>,
        val preparedName: String,
        val preparedRole: String,
        val reviewedName: String,
        val reviewedRole: String,
        val approvedName: String,
        val approvedRole: String,
        /** "Date" under the preparer's signature. */
        val preparedDate: String
    )

    /** Picks a drill type from keywords in [text]; "" when none matches. */
    fun deriveDrillType(text: String): String {
        /**
         * Locale.ROOT keeps lowercasing independent of the device locale, such as the Turkish
         * dotted i. The first matching branch wins, so "fire evacuation" gives "Fire Emergency
         * Drill".
         */
        val t = text.lowercase(Locale.ROOT)
        return when {
            t.contains("fire") -> "Fire Emergency Drill"
            t.contains("medical") || t.contains("first aid") || t.contains("injury") || t.contains("injured") ->
                "Medical Emergency Drill"
            t.contains("evacuation") -> "Evacuation Drill"
            t.contains("chemical") || t.contains("spill") -> "Chemical Spill Drill"
            t.contains("earthquake") -> "Earthquake Drill"
            t.contains("flood") -> "Flood Emergency Drill"
            else -> ""
        }
    }

    // ---- XML span scanning (paragraph / cell / row, counting nesting) ----
    data class Span(val start: Int, val end: Int, val xml: String)

    private fun tagSpans(xml: String, tag: String): List<Span> {
        /**
         * The lookbehind keeps a self-closing tag such as <w:p/> from counting as an opening tag.
         * \b keeps <w:p from matching <w:pPr> and <w:tr from matching <w:trPr>.
         */
        val open = Regex("<w:$tag\\b[^>]*?(?<!/)>")
        val close = "</w:$tag>"
        val selfClosed = Regex("<w:$tag\\b[^>]*/>")
        val result = mutableListOf<Span>()
        var pos = 0
        var depth = 0
        var start = -1
        while (pos < xml.length) {
            val o = open.find(xml, pos)
            val c = xml.indexOf(close, pos)
            if (o == null && c < 0) break
            // Whichever of the next opening or closing tag comes first decides the step. depth
            // counts nesting, so a table inside a cell ends at its own close and only outermost
            // spans are returned.
            if (o != null && (c < 0 || o.range.first < c)) {
                if (selfClosed.matchAt(xml, o.range.first) == null) {
                    if (depth == 0) start = o.range.first
                    depth++
                }
                pos = o.range.last + 1
            } else {
                // A closing tag with nothing open is skipped rather than ending a span.
                if (depth > 0) {
                    depth--
                    if (depth == 0 && start >= 0) {
                        val end = c + close.length
                        result += Span(start, end, xml.substring(start, end))
                        start = -1
                    }
                }
                pos = c + close.length
            }
        }
        /**
         * An opening tag that never closes yields no span.
         */
        return result
    }

    private fun runSpans(xml: String) = tagSpans(xml, "r")

    private fun textOf(xml: String): String =
        Regex("<w:t[^>]*>([^<]*)</w:t>").findAll(xml).joinToString("") { unescape(it.groupValues[1]) }

    /** XML-escaped for a run's text, and back. */
    internal fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&apos;", "'").replace("&amp;", "&")

    /**
     * & is escaped first so the entities added after it are not escaped again. unescape does &amp;
     * last for the same reason, so "&amp;lt;" comes back as "&lt;", not "<". Apostrophes are left
     * as they are.
     */
    internal fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;")

    /** Rewrite the text of one <w:t> element, preserving space handling. */
    private fun setTText(tXml: String, text: String): String {
        val gt = tXml.indexOf('>')
        if (gt < 0) return tXml
        var open = tXml.substring(0, gt + 1)
        // Word drops leading and trailing spaces in <w:t> unless xml:space="preserve" is set, so
        // it is added when the new text needs it. Example: " min" gets the attribute.
        if ((text.startsWith(" ") || text.endsWith(" ")) && !open.contains("xml:space")) {
            open = open.dropLast(1) + " xml:space=\"preserve\">"
        }
        return open + escape(text) + "</w:t>"
    }

    /**
     * Rewrite one template paragraph's visible text, keeping its make-up.
     *
     * Plain text goes into the paragraph's first text run and the later ones
     * are emptied. Markdown text is written as runs; several lines with
     * bullets among them become one paragraph per line.
     */
    private fun rewriteParaText(paraXml: String, newText: String): String {
        if (!MarkdownDocx.hasMarkdown(newText)) return rewriteParaPlainText(paraXml, newText)

        val lines = MarkdownDocx.lines(newText)
        // A multi-line write-in with bullets becomes a run of paragraphs, each
        // keeping this one's pPr.
        if (lines.size != 1 && lines.any(MarkdownDocx::isBulletLine)) {
            // Each line reuses the original paragraph XML, so every produced paragraph keeps its
            // pPr. Zero or one line, or lines without bullets, stay in this single paragraph.
            return lines.joinToString("") { rewriteParaLine(paraXml, it, MarkdownDocx.isBulletLine(it)) }
        }
        return rewriteParaLine(paraXml, newText, MarkdownDocx.isBulletLine(newText))
    }

    /** One Markdown line into one paragraph, using the text run's own rPr. */
    internal fun rewriteParaLine(paraXml: String, line: String, bullet: Boolean): String {
        val spans = runSpans(paraXml)
        // With no run to copy, the new runs go just before </w:p> with no rPr.
        if (spans.isEmpty()) {
            val pEnd = paraXml.lastIndexOf("</w:p>")
            if (pEnd < 0) return paraXml
            val runs = MarkdownDocx.lineRuns(line, bullet, "", ::escape)
            return paraXml.substring(0, pEnd) + runs + paraXml.substring(pEnd)
        }

        // The anchor falls back to the first run when no run has text yet, such as an emptied
        // template field.
        val textRe = Regex("<w:t[^>]*>([^<]*)</w:t>")
        // The run carrying the text, and its rPr verbatim.
        val anchor = spans.indexOfFirst { sp -> textRe.findAll(sp.xml).any { it.groupValues[1].isNotEmpty() } }
            .let { if (it >= 0) it else 0 }
        val anchorSpan = spans[anchor]
        if (!MarkdownDocx.isSimpleTextRun(anchorSpan.xml)) {
            // Flatten to plain text, keeping the run's rPr.
            return rewriteParaPlainText(paraXml, MarkdownDocx.plainJoined(line, bullet))
        }
        val rPr = Regex("<w:rPr>.*?</w:rPr>", RegexOption.DOT_MATCHES_ALL).find(anchorSpan.xml)?.value ?: ""

        val newRuns = MarkdownDocx.lineRuns(line, bullet, rPr, ::escape)

        // Runs before the anchor are left as they are. The anchor run is replaced whole by the new
        // runs.
        val edits = mutableListOf<Edit>()
        edits += Edit(anchorSpan.start, anchorSpan.end, newRuns)
        // Every later run keeps its <w:t> and loses its text.
        for ((i, sp) in spans.withIndex()) {
            if (i <= anchor) continue
            val tMatches = textRe.findAll(sp.xml).toList()
            if (tMatches.isEmpty()) continue
            var xml = sp.xml
            // Matches are replaced from the last one back so earlier match offsets in the run stay
            // valid.
            for (m in tMatches.asReversed()) {
                xml = xml.substring(0, m.range.first) + setTText(m.value, "") +
                    xml.substring(m.range.last + 1)
            }
            edits += Edit(sp.start, sp.end, xml)
        }
        var out = paraXml
        // Edits are applied from the highest offset down, so each start and end still points into
        // unchanged text.
        for (e in edits.sortedByDescending { it.start }) {
            out = out.substring(0, e.start) + e.replacement + out.substring(e.end)
        }
        return out
    }

    private fun rewriteParaPlainText(paraXml: String, newText: String): String {
        val spans = runSpans(paraXml)

        // The first run that carries text takes the whole new string.
        val textRe = Regex("<w:t[^>]*>([^<]*)</w:t>")
        var anchor = spans.indexOfFirst { sp -> textRe.findAll(sp.xml).any { it.groupValues[1].isNotEmpty() } }
        if (anchor < 0) {
            // A blank value into a paragraph with no text leaves it untouched.
            if (newText.isBlank()) return paraXml
            // Nothing to anchor onto: drop the text into the first <w:t> of a run,
            // or with none, into a new run before </w:p>.
            val first = spans.firstOrNull { textRe.containsMatchIn(it.xml) } ?: return paraXml.lastIndexOf("</w:p>").let { pEnd ->
                if (pEnd < 0) paraXml else paraXml.substring(0, pEnd) + MarkdownDocx.lineRuns(newText, false, "", ::escape) + paraXml.substring(pEnd)
            }
            val m = textRe.find(first.xml)!!
            val xml = first.xml.substring(0, m.range.first) + setTText(m.value, newText) +
                first.xml.substring(m.range.last + 1)
            return paraXml.substring(0, first.start) + xml + paraXml.substring(first.end)
        }

        val edits = mutableListOf<Edit>()
        for ((i, sp) in spans.withIndex()) {
            val tMatches = textRe.findAll(sp.xml).toList()
            if (tMatches.isEmpty()) continue
            // Runs before the anchor hold no text and are not touched. The anchor run and every
            // later run with a <w:t> are rewritten.
            if (i < anchor) continue
            var xml = sp.xml
            // In the anchor run, the first <w:t> carries the whole string; the
            // rest — and any further runs — are cleared.
            val replacements = tMatches.mapIndexed { j, m ->
                m to (if (i == anchor && j == 0) newText else "")
            }
            for ((m, t) in replacements.asReversed()) {
                xml = xml.substring(0, m.range.first) + setTText(m.value, t) +
                    xml.substring(m.range.last + 1)
            }
            edits += Edit(sp.start, sp.end, xml)
        }
        var out = paraXml
        for (e in edits.sortedByDescending { it.start }) {
            out = out.substring(0, e.start) + e.replacement + out.substring(e.end)
        }
        return out
    }

    data class Edit(val start: Int, val end: Int, val replacement: String)

    /** Put [newText] into a cell's first paragraph and empty the others. */
    private fun rewriteCellText(cellXml: String, newText: String): String {
        val ps = tagSpans(cellXml, "p")
        if (ps.isEmpty()) return cellXml
        val edits = mutableListOf<Edit>()
        for ((i, p) in ps.withIndex()) {
            val replacement = rewriteParaText(p.xml, if (i == 0) newText else "")
            edits += Edit(p.start, p.end, replacement)
        }
        var out = cellXml
        for (e in edits.sortedByDescending { it.start }) {
            out = out.substring(0, e.start) + e.replacement + out.substring(e.end)
        }
        return out
    }

    /**
     * Replace the value that follows "label" in a cell, leaving the label.
     * The value is whatever trails the label in the cell's full text.
     */
    private fun rewriteLabelCell(cellXml: String, label: String, newValue: String): String? {
        val text = textOf(cellXml)
        val at = text.indexOf(label)
        if (at < 0) return null
        var v = at + label.length
        // The value starts after the label and any spaces that follow it. Example: "Venue:  Hall
        // A" with "Yard" becomes "Venue:  Yard". Everything goes into the cell's first paragraph,
        // so text in later paragraphs is emptied.
        while (v < text.length && text[v] == ' ') v++
        val head = text.substring(0, v)
        return rewriteCellText(cellXml, head + newValue)
    }

    /** The value that follows `label` in a cell, or "" when there is none. */
    private fun labelValue(cellXml: String, label: String): String {
        val text = textOf(cellXml)
        val at = text.indexOf(label)
        // "" when the label is absent from the cell.
        if (at < 0) return ""
        var v = at + label.length
        while (v < text.length && text[v] == ' ') v++
        return text.substring(v).trim()
    }

    private fun cellsOf(rowXml: String) = tagSpans(rowXml, "tc")

    private fun rowsOf(tableXml: String) = tagSpans(tableXml, "tr")

    /**
     * Fill the template from [input]. Returns the new bytes, or null when the
     * template is not the document this fill knows.
     */
    @Throws(IOException::class)
    fun fill(template: ByteArray, input: DrillInput): ByteArray? {
        // ---- Read the zip ----
        val entries = LinkedHashMap<String, ByteArray>()
        // LinkedHashMap keeps entry order, so the output lists parts as the template did.
        // Directory entries are skipped.
        ZipInputStream(ByteArrayInputStream(template)).use { zis ->
            var e = zis.nextEntry
            while (e != null) {
                if (!e.isDirectory) entries[e.name] = zis.readBytes()
                e = zis.nextEntry
            }
        }
        // A zip without word/document.xml is not filled.
        val docBytes = entries["word/document.xml"] ?: return null
        val doc = String(docBytes, Charsets.UTF_8)

        // Only the drill plan template is filled.
        val docText = textOf(doc)
        // All three headings must be present, or nothing is filled.
        if (!(docText.contains("Plan Scenario") && docText.contains("Time Sequence") &&
                docText.contains("Prepared by"))
        ) return null

        val tables = tagSpans(doc, "tbl")
        // The cover is the table holding the date and venue labels.
        val cover = tables.firstOrNull {
            val t = textOf(it.xml)
            t.contains("Date & Time") && t.contains("Venue:")
        } ?: return null
        val timeTable = tables.firstOrNull { tbl ->
            val first = rowsOf(tbl.xml).firstOrNull() ?: return@firstOrNull false
            val headers = cellsOf(first.xml).map { textOf(it.xml).trim() }
            // The Time Sequence table is the one whose first row starts with exactly "Time" then
            // "Activity".
            headers.size >= 2 && headers[0] == "Time" && headers[1] == "Activity"
        } ?: return null
        val sigTable = tables.firstOrNull {
            val t = textOf(it.xml)
            t.contains("Prepared by") && t.contains("Reviewed and updated by")
        } ?: return null

        // Body paragraphs, excluding anything inside a table.
        val paras = tagSpans(doc, "p").filter { p -> tables.none { p.start >= it.start && p.end <= it.end } }
        fun paraText(p: Span) = textOf(p.xml)
        fun indexOfBody(pred: (String) -> Boolean): Int =
            paras.indices.firstOrNull { pred(paraText(paras[it]).trim()) } ?: -1

        // Edits collected first, applied bottom-up so earlier offsets hold.
        val edits = mutableListOf<Edit>()
        // Every edit records offsets into the original doc. All reads below see the unedited
        // document.
        fun edit(p: Span, xml: String) = edits.add(Edit(p.start, p.end, xml))

        // The venue currently in the cover, swapped for the new one in the body.
        val vCell = coverShared(cover, "Venue:")?.let { labelValue(it.xml, "Venue:") } ?: ""

        // The drill type currently in the document, swapped for the new one in
        // the body.
        val rawOldType = indexOfBody { it.contains("Type of Drill") }
        // Example: "Type of Drill: Fire Emergency Drill." gives "Fire Emergency Drill". It is ""
        // when no such paragraph exists.
        val oldType = if (rawOldType >= 0) {
            paraText(paras[rawOldType]).trim().removePrefix("Type of Drill:")
                .trim().trimEnd('.')
        } else ""

        // ---- Cover table (label cells) ----
        if (input.projectName.isNotBlank()) {
            // Cover cells change only for non-blank input. A blank value keeps the template's
            // text.
            coverShared(cover, "Project:")?.let { c -> rewriteLabelCell(c.xml, "Project:", input.projectName)?.let { edit(c, it) } }
        }
        if (input.dateTime.isNotBlank()) {
            coverShared(cover, "Date & Time")?.let { c ->
                rewriteLabelCell(c.xml, "Date & Time", input.dateTime)?.let { edit(c, it) }
            }
        }
        if (input.venue.isNotBlank()) {
            coverShared(cover, "Venue:")?.let { c -> rewriteLabelCell(c.xml, "Venue:", input.venue)?.let { edit(c, it) } }
        }
        if (input.contractor.isNotBlank()) {
            // Both a "Contractor:" and a "Company:" cell take the contractor.
            coverShared(cover, "Contractor:")?.let { c ->
                rewriteLabelCell(c.xml, "Contractor:", input.contractor)?.let { edit(c, it) }
            }
            coverShared(cover, "Company:")?.let { c ->
                rewriteLabelCell(c.xml, "Company:", input.contractor)?.let { edit(c, it) }
            }
        }

        // ---- Scenario paragraph ----
        val ixIntro = indexOfBody { it.contains("This Drill Plan (the “Plan”)") || it.contains("This Drill Plan") }
        // The first paragraph naming the scenario, ahead of the intro.
        val ixScenario = paras.indices.firstOrNull { i ->
            paraText(paras[i]).contains("Scenario") && (ixIntro < 0 || i < ixIntro)
        } ?: -1
        // The scenario paragraph is looked for only before the intro, which keeps it outside the
        // ranges rewritten by replaceVenueInParas.
        if (ixScenario >= 0) {
            val t = paraText(paras[ixScenario])
            val ours = if (oldType.isNotEmpty()) {
                // A blank drillType here removes the old type from the text.
                t.replace(oldType, input.drillType, ignoreCase = true)
            } else if (input.drillType.isNotBlank() && t.contains("Scenario")) {
                // No old type to replace: put the new one in front of "Scenario",
                // keeping the leading spaces.
                val s = t.indexOf("Scenario")
                // Only leading spaces before "Scenario" are kept, and other text before it is
                // dropped. Example: "Scenario 1" with "Fire Drill" becomes "Fire Drill – Scenario
                // 1".
                val head = t.substring(0, s).takeWhile { c -> c == ' ' }
                "$head${input.drillType} \u2013 ${t.substring(s)}"
            } else {
                t
            }
            // Unchanged text is not rewritten, so the paragraph keeps its exact XML.
            if (ours != t) edit(paras[ixScenario], rewriteParaText(paras[ixScenario].xml, ours))
        }

        // The paragraphs between the intro and the purpose, and between the
        // purpose and the actions, get the new drill type and venue.
        val ixPurpose = indexOfBody { it.startsWith("Purpose") }
        val ixAction = indexOfBody { it.startsWith("Action") }
        fun replaceVenueInParas(from: Int, end: Int) {
            for (i in from until end) {
                val before = paraText(paras[i])
                val after = replaceTypeAndVenue(oldType, input, vCell, before)
                if (after != before) edit(paras[i], rewriteParaText(paras[i].xml, after))
            }
        }
        if (ixIntro >= 0 && ixPurpose > ixIntro) replaceVenueInParas(ixIntro + 1, ixPurpose)
        if (ixPurpose >= 0 && ixAction > ixPurpose) replaceVenueInParas(ixPurpose + 1, ixAction)

        // ---- Procedures: planned date, location, target time, type ----
        val ixPlanned = indexOfBody { it.startsWith("Planned date") }
        // These procedure lines are rewritten even for blank input, which leaves just the label.
        // This differs from the cover cells.
        if (ixPlanned >= 0) {
            // Example: "Friday 9:30 AM" splits into ("Friday", "9:30 AM") and gives "Planned date:
            // Friday Time: 9:30 AM."
            val (date, time) = splitDateTime(input.dateTime)
            val text = if (time.isNotEmpty()) "Planned date: $date Time: $time."
                       else if (date.isNotEmpty()) "Planned date: $date." else "Planned date:"
            edit(paras[ixPlanned], rewriteParaText(paras[ixPlanned].xml, text))
        }
        val ixLoc = indexOfBody { it.startsWith("Location:") }
        if (ixLoc >= 0) {
            // Location falls back to the venue when no site location is given.
            val loc = input.siteLocation.ifBlank { input.venue }
            val text = if (loc.isNotBlank()) "Location: $loc" else "Location:"
            edit(paras[ixLoc], rewriteParaText(paras[ixLoc].xml, text))
        }
        val ixTarget = indexOfBody { it.startsWith("Target Time:") }
        if (ixTarget >= 0) {
            val text = if (input.targetTime.isNotBlank()) "Target Time: ${input.targetTime}" else "Target Time:"
            edit(paras[ixTarget], rewriteParaText(paras[ixTarget].xml, text))
        }
        // This is the same predicate as rawOldType, so it finds the paragraph oldType was read
        // from.
        val ixType = indexOfBody { it.contains("Type of Drill") }
        if (ixType >= 0) {
            val text = if (input.drillType.isNotBlank()) "Type of Drill: ${input.drillType}." else "Type of Drill:"
            edit(paras[ixType], rewriteParaText(paras[ixType].xml, text))
        }

        // ---- Plan Scenario paragraphs ----
        val ixPlanScen = indexOfBody { it.startsWith("Plan Scenario") }
        val ixTime = indexOfBody { it.startsWith("Time Sequence") }
        if (ixPlanScen >= 0 && ixTime > ixPlanScen) {
            val sceneParas = paras.subList(ixPlanScen + 1, ixTime)
            // Blank scenario lines are dropped first. Template paragraphs past the last line are
            // emptied but kept.
            val lines = input.scenario.filter { it.isNotBlank() }
            sceneParas.forEachIndexed { k, p ->
                edit(p, rewriteParaText(p.xml, lines.getOrElse(k) { "" }))
            }
            // Extra lines beyond what the template holds are inserted as new
            // paragraphs after the last one, shaped like it.
            if (lines.size > sceneParas.size && sceneParas.isNotEmpty()) {
                // Extra lines need at least one template paragraph to copy. Example: three
                // template paragraphs and five lines give three rewritten and two inserted. Copies
                // are built from last.xml as it stands in the template.
                val last = sceneParas.last()
                val inject = lines.drop(sceneParas.size).joinToString("") { rewriteParaText(last.xml, it) }
                // A zero-length span inserts at last.end. Its start differs from the edit of last
                // itself, so the bottom-up order still holds.
                edit(Span(last.end, last.end, inject), inject)
            }
        }

        // ---- Time Sequence table: every row after the header ----
        val rows = rowsOf(timeTable.xml)
        // Row 0 is the header. A table with only a header gets no timeline rows, since cloning
        // needs a data row.
        if (rows.size > 1) {
            val dataRows = rows.drop(1)
            // Row offsets are relative to the table XML, so the table's start is added to place
            // them in the document.
            dataRows.forEachIndexed { k, row ->
                val abs = Span(timeTable.start + row.start, timeTable.start + row.end, row.xml)
                if (k < input.timeline.size) {
                    val timelineRow = input.timeline[k]
                    val cells = cellsOf(row.xml)
                    // Time column & Activity column; remaining columns keep
                    // their existing cell content.
                    var xml = row.xml
                    val cellEdits = mutableListOf<Edit>()
                    // Only the first two cells are written, and the others keep their content.
                    if (cells.isNotEmpty()) cellEdits += Edit(cells[0].start, cells[0].end, rewriteCellText(cells[0].xml, timelineRow.timeCell()))
                    if (cells.size > 1) cellEdits += Edit(cells[1].start, cells[1].end, rewriteCellText(cells[1].xml, timelineRow.activityCell()))
                    for (e in cellEdits.sortedByDescending { it.start }) {
                        xml = xml.substring(0, e.start) + e.replacement + xml.substring(e.end)
                    }
                    edit(abs, xml)
                } else {
                    // A row past the data clears its cells and stays.
                    var xml = row.xml
                    for (c in cellsOf(row.xml).sortedByDescending { it.start }) {
                        xml = xml.substring(0, c.start) + rewriteCellText(c.xml, "") + xml.substring(c.end)
                    }
                    edit(abs, xml)
                }
            }
            // Rows beyond the existing data: clone the last data row.
            if (input.timeline.size > dataRows.size && dataRows.isNotEmpty()) {
                // Clones start from the last data row's original XML, so columns after the second
                // carry that row's template text, not its rewritten or cleared version.
                val tpl = dataRows.last()
                val cloned = buildString {
                    input.timeline.drop(dataRows.size).forEach { timelineRow ->
                        var xml = tpl.xml
                        val cells = cellsOf(tpl.xml)
                        val cellEdits = mutableListOf<Edit>()
                        if (cells.isNotEmpty()) cellEdits += Edit(cells[0].start, cells[0].end, rewriteCellText(cells[0].xml, timelineRow.timeCell()))
                        if (cells.size > 1) cellEdits += Edit(cells[1].start, cells[1].end, rewriteCellText(cells[1].xml, timelineRow.activityCell()))
                        for (e in cellEdits.sortedByDescending { it.start }) {
                            xml = xml.substring(0, e.start) + e.replacement + xml.substring(e.end)
                        }
                        append(xml)
                    }
                }
                edit(Span(timeTable.start + tpl.end, timeTable.start + tpl.end, cloned), cloned)
            }
        }

        // ---- Signature blocks ----
        val sigRows = rowsOf(sigTable.xml)
        fun sigRowWith(label: String) = sigRows.firstOrNull { row ->
            val first = cellsOf(row.xml)
            // The label must equal the first cell's trimmed text, ignoring case.
            first.isNotEmpty() && textOf(first[0].xml).trim().equals(label, true)
        }
        setRow(edits, sigTable, sigRowWith("Name"), listOf(input.preparedName, input.reviewedName, input.approvedName))
        setRow(edits, sigTable, sigRowWith("Position"), listOf(input.preparedRole, input.reviewedRole, input.approvedRole))
        // Only the preparer's date is filled. The reviewer and approver date cells are emptied.
        setRow(edits, sigTable, sigRowWith("Date"), listOf(input.preparedDate, "", ""))

        // ---- Apply edits, bottom-up ----
        var out = doc
        // Every offset refers to the original doc, so edits are applied from the highest start
        // down and must not overlap. The sort is stable, so edits with equal starts keep the order
        // they were added.
        for (e in edits.sortedByDescending { it.start }) {
            out = out.substring(0, e.start) + e.replacement + out.substring(e.end)
        }
        entries["word/document.xml"] = out.toByteArray(Charsets.UTF_8)

        val baos = ByteArrayOutputStream()
        // use closes the stream before toByteArray, so the zip's central directory is already
        // written.
        ZipOutputStream(baos).use { zos ->
            // Keep [Content_Types].xml first.
            entries["[Content_Types].xml"]?.let { putZipEntry(zos, "[Content_Types].xml", it) }
            // [Content_Types].xml is skipped here so it is written only once.
            for ((name, data) in entries) if (name != "[Content_Types].xml") putZipEntry(zos, name, data)
        }
        return baos.toByteArray()
    }

    /** The first cell of a table containing `label`, with offsets in the whole document. */
    private fun coverShared(tbl: Span, label: String): Span? {
        // The table, row and cell starts are added so the span points into the whole document.
        for (row in rowsOf(tbl.xml)) {
            for (cell in cellsOf(row.xml)) {
                if (textOf(cell.xml).contains(label)) {
                    return Span(tbl.start + row.start + cell.start, tbl.start + row.start + cell.end, cell.xml)
                }
            }
        }
        return null
    }

    /** Swap every occurrence of the old drill type and the old venue for the new values. */
    private fun replaceTypeAndVenue(oldType: String, input: DrillInput, oldVenue: String, text: String): String {
        var t = text
        if (oldType.isNotEmpty()) t = t.replace(oldType, input.drillType, ignoreCase = true)
        // Venue replacement is case-sensitive and needs a non-blank new venue. The type is
        // replaced ignoring case.
        if (oldVenue.isNotEmpty() && input.venue.isNotBlank()) {
            // The old venue without any parenthetical is matched too, in the same pass.
            val withoutParen = oldVenue.replace(Regex("""\s*\([^)]*\)"""), "").trim()
            if (withoutParen.isNotEmpty() && withoutParen != oldVenue) {
                t = Regex(Regex.escape(oldVenue) + "|" + Regex.escape(withoutParen)).replace(t) { input.venue }
            } else {
                t = t.replace(oldVenue, input.venue)
            }
        }
        return t
    }

    /** Split "Aug 12, 2026 12:58 PM" into ("Aug 12, 2026", "12:58 PM"). */
    private fun splitDateTime(s: String): Pair<String, String> {
        val trimmed = s.trim()
        // The time part needs an AM/PM suffix and a one- or two-digit hour with ":" or ".".
        // Otherwise the whole string is the date and the time is "".
        val re = Regex("""^(.*?)\s+(\d{1,2}[:.]\d{2}\s*[AP]M)$""")
        val m = re.find(trimmed)
        return if (m != null) m.groupValues[1] to m.groupValues[2] else trimmed to ""
    }

    /**
     * Example: time "08:00" with duration "5 min" gives "08:00 (5 min)".
     */
    private fun TimelineRow.timeCell(): String =
        if (duration.isNotBlank()) "$time ($duration)" else time

    /**
     * Example: activity "Alarm raised" with comment "all staff" gives "Alarm raised — all staff".
     */
    private fun TimelineRow.activityCell(): String =
        if (comment.isNotBlank()) "$activity — $comment" else activity

    private fun setRow(edits: MutableList<Edit>, signTbl: Span, row: Span?, values: List<String>) {
        if (row == null) return
        val cells = cellsOf(row.xml)
        var xml = row.xml
        val cellEdits = mutableListOf<Edit>()
        // Column 0 is the row label; columns 1..3 are preparer/reviewer/approver.
        values.forEachIndexed { i, v ->
            val c = cells.getOrNull(i + 1) ?: return@forEachIndexed
            // Values beyond the row's cells are skipped. Column 0, the label, is never written.
            cellEdits += Edit(c.start, c.end, rewriteCellText(c.xml, v))
        }
        for (e in cellEdits.sortedByDescending { it.start }) {
            xml = xml.substring(0, e.start) + e.replacement + xml.substring(e.end)
        }
        edits += Edit(signTbl.start + row.start, signTbl.start + row.end, xml)
    }

    private fun putZipEntry(zos: ZipOutputStream, name: String, bytes: ByteArray) {
        zos.putNextEntry(ZipEntry(name))
        zos.write(bytes)
        zos.closeEntry()
    }
}
