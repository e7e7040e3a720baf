package com.ralterel.app

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import java.io.IOException
import kotlin.text.RegexOption

/**
 * JSA (Job Safety Analysis) report-filling support. Fills a JSA template with the generated
 * content, rewriting the text of the template's paragraphs and table cells in place:
 * in-place JSA (.xlsx) autofill edits the activity rows' narrative cells
 * (step / hazard / risk / control / PPE) of the company template, and the .docx fill fills the
 * JSA content of a safety-plan DOCX. The activity family is derived from the document's sources
 * and text is checked against family and stale words.
 */
object JsaFill {

    fun jsaTableOf(doc: GenDocument): GenTable? {
        for (s in doc.sections) {
            val t = s.table ?: continue
            val h = t.headers
            if (h.isEmpty()) continue
            val n = h.map(::norm)
            // This check is looser than headerMap: column order is not checked and any header
            // containing "step" counts. The first matching section wins.
            val stepI = n.indexOfFirst { it.contains("jobstep") || it.contains("step") || it.contains("task") || it.contains("activity") }
            val hazI  = n.indexOfFirst { it.contains("hazard") }
            val ctrlI = n.indexOfFirst { it.contains("control") || it.contains("prevent") || it.contains("mitigat") }
            if (stepI >= 0 && hazI >= 0 && ctrlI >= 0) return t
        }
        return null
    }

    private fun rezip(parts: Map<String, ByteArray>): ByteArray {
        val bos = ByteArrayOutputStream()
        ZipOutputStream(bos).use { zip ->
            for ((name, bytes) in parts) {
                // Entries are written in the map's iteration order.
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return bos.toByteArray()
    }

    // Lower-cases and keeps only letters and digits, so headers compare loosely.
    private fun norm(s: String): String = s.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    // Drops characters not allowed in XML, then escapes markup characters.
    internal fun esc(s: String): String = s
        .filter { it == '\t' || it == '\n' || it == '\r' || (it.code >= 0x20 && it.code != 0xFFFE && it.code != 0xFFFF) }
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    fun topicPhrase(instruction: String, title: String): String {
        var t = instruction.trim()
        t = t.replace(Regex("^(?i)(generate|make|create|prepare|write|draft|build|produce)\\s+(a\\s+|an\\s+|the\\s+)?"), "").trim()
        t = t.replace(Regex("^(?i)(a\\s+|an\\s+|the\\s+)"), "").trim()
        t = t.trimEnd('.', '!', '?').trim()
        // Falls back to the title. For example, "Job Safety Analysis (JSA) – Scaffolding" gives
        // "Scaffolding".
        if (t.isBlank()) {
            var x = title.trim()
            x = x.replace(Regex("(?i)job safety analysis\\s*(\\(jsa\\))?"), "").trim()
            x = x.replace(Regex("^[—–\\-:\\s]+"), "").trim()
            t = x.replace(Regex("^(?i)(for|of|on)\\s+"), "").trim()
        }
        if (t.isBlank()) return ""
        // Example: "Generate a JSA for welding." becomes "JSA FOR Welding", because words of three
        // letters or fewer are upper-cased.
        return t.split(Regex("\\s+")).joinToString(" ") { w ->
            when {
                w.isEmpty() -> w
                w.any { it.isDigit() } -> w
                w.length <= 3 -> w.uppercase()
                else -> w.replaceFirstChar { it.uppercase() }
            }
        }
    }

    private fun headerMap(headers: List<String>): HeaderMap? {
        val n = headers.map(::norm)
        // A serial-number column only counts when it is one of the first two columns.
        val sno = n.indexOfFirst { it == "no" || it == "sno" || it == "srno" || it == "serial" || it == "sno" || it == "#" }.let { if (it in 0..1) it else -1 }
        // The step column may not be the serial column; when no serial column was found,
        // getOrNull(-1) is null and nothing is excluded.
        val step = n.indexOfFirst {
            (it.contains("jobstep") || it == "step" || it.contains("task") || it.contains("activity")) && it != n.getOrNull(sno)
        }
        if (step < 0) return null
        // Hazard must come after step, and control after hazard. Risk and PPE are optional and are
        // -1 when absent. Example: "S.No | Job Step | Hazards | Risk | Controls | PPE" gives
        // sno=0, step=1, hazard=2, risk=3, control=4, ppe=5.
        val hazard = n.withIndex().firstOrNull { it.index > step && it.value.contains("hazard") }?.index ?: -1
        if (hazard < 0) return null
        val risk = n.withIndex().firstOrNull { it.index > hazard && it.value.contains("risk") }?.index ?: -1
        val control = n.withIndex().firstOrNull {
            it.index > hazard && (it.value.contains("control") || it.value.contains("prevent") || it.value.contains("mitigat"))
        }?.index ?: -1
        if (control < 0) return null
        val ppe = n.withIndex().firstOrNull {
            it.index > control &&
                (it.value.contains("ppe") || it.value.contains("protectiveequipment") || it.value.contains("personnelprotective"))
        }?.index ?: -1
        return HeaderMap(step, hazard, risk, control, ppe, sno)
    }

    private fun aiColumnMap(table: GenTable): HeaderMap? = headerMap(table.headers)

    // Finds the outermost <w:tag> ... </w:tag> elements, skipping self-closing tags and tracking nesting depth.
    private fun tagSpans(xml: String, tag: String): List<Span> {
        // The \b keeps <w:rPr> or <w:rStyle> from matching when tag is "r", and the lookbehind
        // rejects self-closing tags such as <w:r/>.
        val openRe = Regex("<w:$tag\\b[^>]*?(?<!/)>")
        val close = "</w:$tag>"
        val selfCloseRe = Regex("<w:$tag\\b[^>]*/>")
        val out = mutableListOf<Span>()
        var idx = 0
        var depth = 0
        var spanStart = -1
        while (idx < xml.length) {
            val om = openRe.find(xml, idx)
            val ci = xml.indexOf(close, idx)
            if (om == null && ci < 0) break
            val openAt = om?.range?.first ?: Int.MAX_VALUE
            if (om != null && (ci < 0 || openAt < ci)) {
                val isSelf = selfCloseRe.matchAt(xml, om.range.first) != null
                if (!isSelf) {
                    if (depth == 0) spanStart = om.range.first
                    depth++
                }
                idx = om.range.last + 1
            } else {
                // A closing tag seen at depth 0 has no matching open and is skipped without
                // producing a span.
                if (depth > 0) {
                    depth--
                    if (depth == 0 && spanStart >= 0) {
                        // Span end is exclusive and points just past the closing tag, so
                        // substring(start, end) gives the whole element.
                        out.add(Span(spanStart, ci + close.length, xml.substring(spanStart, ci + close.length)))
                        spanStart = -1
                    }
                }
                idx = ci + close.length
            }
        }
        return out
    }

    internal fun textOf(xml: String): String {
        // The captured text is returned still XML-escaped.
        val re = Regex("<w:t[^>]*>([^<]*)</w:t>")
        return re.findAll(xml).joinToString("") { it.groupValues[1] }
    }

    private fun pStyleOf(paraXml: String): String {
        val m = Regex("""<w:pStyle w:val="([^"]+)"""").find(paraXml)
        return m?.groupValues?.get(1) ?: ""
    }

    private fun applyEdits(xml: String, edits: List<Edit>): String {
        var out = xml
        // Edits are applied from the highest start offset down, so each splice leaves the offsets
        // of the edits still to be applied unchanged.
        for (e in edits.sortedByDescending { it.start }) {
            out = out.substring(0, e.start) + e.replacement + out.substring(e.end)
        }
        return out
    }

    private val T_ELEM = Regex("<w:t[^>]*>[^<]*</w:t>")
    // Puts the text into the first <w:t> of the run and empties the others.
    private fun setTText(runXml: String, escaped: String): String {
        var first = true
        return T_ELEM.replace(runXml) { mr ->
            val tag = Regex("<w:t[^>]*>").find(mr.value)?.value ?: "<w:t xml:space=\"preserve\">"
            val t = if (first) { first = false; "$tag$escaped</w:t>" } else "$tag</w:t>"
            t
        }
    }

    internal fun rewriteParaText(paraXml: String, newText: String): String {
        if (!MarkdownDocx.hasMarkdown(newText)) return rewriteParaPlainText(paraXml, newText)
        val lines = MarkdownDocx.lines(newText)
        if (lines.size == 1 || lines.none { MarkdownDocx.isBulletLine(it) }) {
            return rewriteParaLine(paraXml, newText, MarkdownDocx.isBulletLine(newText))
        }
        // Several bullet lines produce one copy of the paragraph per line.
        return lines.joinToString("") { rewriteParaLine(paraXml, it, MarkdownDocx.isBulletLine(it)) }
    }

    internal fun rewriteParaLine(paraXml: String, line: String, bullet: Boolean): String {
        val runs = tagSpans(paraXml, "r")
        if (runs.isEmpty()) {
            val runsXml = MarkdownDocx.lineRuns(line, bullet, "", { esc(it) })
            return paraXml.replace("</w:p>", runsXml + "</w:p>")
        }
        val firstText = runs.indexOfFirst { T_ELEM.containsMatchIn(it.xml) }
        if (firstText < 0) {
            val runsXml = MarkdownDocx.lineRuns(line, bullet, "", { esc(it) })
            return paraXml.replace("</w:p>", runsXml + "</w:p>")
        }
        val firstSpan = runs[firstText]
        // A first run that isn't simple is kept, and the markdown is flattened to plain text.
        if (!MarkdownDocx.isSimpleTextRun(firstSpan.xml)) {
            return rewriteParaPlainText(paraXml, MarkdownDocx.plainJoined(line, bullet))
        }
        // The new runs copy the first text run's formatting.
        val rPr = Regex("<w:rPr>.*?</w:rPr>", RegexOption.DOT_MATCHES_ALL).find(firstSpan.xml)?.value ?: ""
        val newRuns = MarkdownDocx.lineRuns(line, bullet, rPr, { esc(it) })
        val edits = ArrayList<Edit>(runs.size)
        for ((i, s) in runs.withIndex()) {
            // Later runs keep their markup with empty text, so run structure and formatting
            // outside the text stay in place.
            val rep = if (i == firstText) newRuns else setTText(s.xml, "")
            edits.add(Edit(s.start, s.end, rep))
        }
        var out = paraXml
        for (e in edits.sortedByDescending { it.start }) {
            out = out.substring(0, e.start) + e.replacement + out.substring(e.end)
        }
        return out
    }

    /**
     * Puts [newText] into the first run of the paragraph that has a `<w:t>` element and clears
     * the text of every other run. A paragraph without such a run gets a new run appended.
     */
    private fun rewriteParaPlainText(paraXml: String, newText: String): String {
        val runs = tagSpans(paraXml, "r")
        // The new run is placed just before the closing tag, so it ends up inside the paragraph.
        if (runs.isEmpty()) return paraXml.replace("</w:p>",
            "<w:r><w:t xml:space=\"preserve\">${esc(newText)}</w:t></w:r></w:p>")
        // The kept run is the first one carrying text, which need not be the first run. Runs
        // before it are emptied like the rest.
        val keep = runs.indexOfFirst { T_ELEM.containsMatchIn(it.xml) }
        if (keep < 0) return paraXml.replace("</w:p>",
            "<w:r><w:t xml:space=\"preserve\">${esc(newText)}</w:t></w:r></w:p>")
        val edits = runs.mapIndexed { i, s ->
            val nx = if (i == keep) setTText(s.xml, esc(newText)) else setTText(s.xml, "")
            Edit(s.start, s.end, nx)
        }
        var out = paraXml
        // Edits are applied back to front so each one's offsets still point into the unedited part
        // of the string.
        for (e in edits.sortedByDescending { it.start }) out = out.substring(0, e.start) + e.replacement + out.substring(e.end)
        return out
    }

    /**
     * Puts [lines] into the given paragraphs, one line per paragraph. Paragraphs left over are
     * removed, except one holding section properties, which is only emptied. Lines beyond the
     * paragraph count are added as clones of the last paragraph.
     */
    private fun rewriteParaRun(paras: List<Span>, lines: List<String>): List<Edit> {
        val out = mutableListOf<Edit>()
        // With no paragraphs there is nowhere to put text, so every line is dropped.
        if (paras.isEmpty()) return out
        paras.forEachIndexed { i, s ->
            when {
                i < lines.size -> out += Edit(s.start, s.end, rewriteParaText(s.xml, lines[i]))
                // Keep the section-properties terminator intact; everything else is a spare row.
                s.xml.contains("<w:sectPr") -> out += Edit(s.start, s.end, rewriteParaText(s.xml, ""))
                else -> out += Edit(s.start, s.end, "")
            }
        }
        if (lines.size > paras.size) {
            // Clone the last paragraph for each line beyond the existing paragraphs.
            val last = paras.last()
            // Clones are built from the last paragraph's template XML, not from its rewritten
            // form.
            val extra = lines.drop(paras.size).joinToString("") { rewriteParaText(last.xml, it) }
            // This inserts at the end of the last paragraph without replacing anything. Example: 3
            // paragraphs and 5 lines give 3 rewritten paragraphs followed by 2 clones of the
            // third.
            out += Edit(last.end, last.end, extra)
        }
        return out
    }

    /**
     * Puts [newText] into the cell's first paragraph and removes its other paragraphs. A cell
     * without paragraphs gets new ones: plain text as one run, Markdown text as formatted runs,
     * and several lines with bullets as one paragraph per line.
     */
    private fun rewriteCellText(cellXml: String, newText: String): String {
        val paras = tagSpans(cellXml, "p")
        if (paras.isEmpty()) {
            if (!MarkdownDocx.hasMarkdown(newText)) return cellXml.replace("</w:tc>",
                "<w:p><w:r><w:t xml:space=\"preserve\">${esc(newText)}</w:t></w:r></w:p></w:tc>")
            val lines = MarkdownDocx.lines(newText)
            // Text with one line, or without bullets, stays in a single paragraph. Only a
            // multi-line bulleted text gets one paragraph per line.
            val extra = if (lines.size == 1 || lines.none { MarkdownDocx.isBulletLine(it) })
                "<w:p>${MarkdownDocx.lineRuns(newText, false, "", ::esc)}</w:p>"
            else lines.joinToString("") { line -> "<w:p>${MarkdownDocx.lineRuns(line, false, "", { s -> esc(s) })}</w:p>" }
            return cellXml.replace("</w:tc>", "$extra</w:tc>")
        }
        val first = paras.first()
        val filled = rewriteParaText(first.xml, newText)
        var out = cellXml
        // Remove the other paragraphs back to front so earlier offsets stay valid.
        for (p in paras.drop(1).sortedByDescending { it.start }) out = out.substring(0, p.start) + out.substring(p.end)
        // The first paragraph is spliced in last, using its offsets from the unedited cell.
        return out.substring(0, first.start) + filled + out.substring(first.end)
    }

    private fun cellsOf(trXml: String): List<Span> = tagSpans(trXml, "tc")

    private fun rowsOf(table: String): List<Span> = tagSpans(table, "tr")

    /**
     * Words of six or more letters in [templateText], outside a list of common JSA words, that
     * [aiText] doesn't use — leftovers of the template's previous activity.
     */
    private fun oldActivityMarkers(templateText: String, aiText: String): List<String> {
        val stop = setOf("safety","analysis","project","prepared","contractor","company","premier","composite",
            "technologies","global","island","manager","avery","blake","casey","date","table","section",
            "purpose","scope","measures","requirements","requirement","control","controls","potential",
            "hazards","hazard","required","protection","element","elements","fall","trigger","height",
            "primary","personal","arrest","anchor","points","rescue","competent","person","inspection",
            "tagging","weather","limits","exclusion","zones","guardrail","guardrails","harness","lanyard",
            "platform","working","health","activity","activities","detailed","environment","environmental",
            "emergency","arrangements","summary","general","precautions","precaution","documents","document",
            "permits","permit","references","reference","responsibilities","responsibility","training",
            "competency","competence","housekeeping","handling","storage","signature","position","revision",
            "approved","approval","checked","reviewed","authorised","authorized","issued","amendment",
            "amended","superseded","verified","verification","endorsed","accepted","acceptance","controlled",
            "introduction","overview","background","definitions","definition","abbreviations","records",
            "register","checklist","monitoring","supervision","welfare","distribution","reviewer","approver",
            "identifies","associated","sequential","ratings","alteration","carried","subcontractor",
            "commences","briefed","location","conditions","change","system","toolbox")
        val aiFlat = " " + aiText.lowercase() + " "
        val aiToks = Regex("[^a-z0-9]+").split(aiFlat).filter { it.isNotEmpty() }.toSet()
        // Tokens are runs of letters and digits, so numeric codes of six or more characters can
        // also be reported.
        return Regex("[^a-z0-9]+").split(templateText.lowercase())
            .filter { it.length >= 6 && it !in stop }.distinct()
            // Kept only if the AI text contains neither the word itself nor any word starting
            // with its first six letters.
            .filter { w -> w !in aiFlat && aiToks.none { f -> f.startsWith(w.take(6)) } }
    }

    /** All text of [doc] — title, headings, paragraphs, bullets and table cells — joined by spaces. */
    private fun aiTextOf(doc: GenDocument): String = buildString {
        append(doc.title)
        for (s in doc.sections) {
            append(' '); append(s.heading)
            for (p in s.paragraphs) { append(' '); append(p) }
            for (b in s.bullets) { append(' '); append(b) }
            val t = s.table
            if (t != null) {
                for (h in t.headers) { append(' '); append(h) }
                for (r in t.rows) for (c in r) { append(' '); append(c) }
            }
        }
    }

    /** The label→value pairs to substitute, with the doc-number / activity aliases added. */
    @Throws(IOException::class)
    private fun jsaPairs(fields: List<Pair<String, String>>, activity: String): List<Pair<String, String>> = buildList {
        addAll(fields)
        // Aliases are added only when some field label normalises to "documentref". The first such
        // field wins.
        val docNum = fields.firstOrNull { norm(it.first) == "documentref" }?.second ?: ""
        if (docNum.isNotBlank()) {
            // Aliases come after the given fields, so the template's own labels keep priority in
            // list order.
            add("JSA No." to docNum)
            add("Document No." to docNum)
        }
        if (activity.isNotBlank()) add("Activity" to activity)
    }

    // ======================================================================
    // XLSX template fill
    // ======================================================================

    /** Fills an XLSX template with [fields] and the rows of [table]. */
    @Throws(IOException::class)
    fun fillXlsx(template: ByteArray, fields: List<Pair<String, String>>, table: GenTable?): Result =
        fillXlsxImpl(template, fields, table, null, "")

    /** Fills an XLSX template with [fields] and the JSA table built from [doc]. */
    @Throws(IOException::class)
    fun fillXlsx(template: ByteArray, fields: List<Pair<String, String>>, doc: GenDocument, activity: String = ""): Result =
        fillXlsxImpl(template, fields, jsaTableOf(doc), doc, activity)

    private fun fillXlsxImpl(
        template: ByteArray, fields: List<Pair<String, String>>,
        table: GenTable?, doc: GenDocument?, activity: String
    ): Result {
        val topic = if (doc != null) topicPhrase(activity, doc.title) else ""
        val labeled = AttachFill.fillXlsx(template, jsaPairs(fields, topic))
        if (table == null || table.rows.isEmpty()) return Result(labeled.bytes, labeled.placed, tablePlaced = false)
        val map = aiColumnMap(table) ?: return Result(labeled.bytes, labeled.placed, tablePlaced = false)

        val parts = TemplateReport.unzip(labeled.bytes)
        // Shared strings, for reading the template's own header row.
        val strings = ArrayList<String>()
        parts["xl/sharedStrings.xml"]?.let { sst ->
            val xml = String(sst, Charsets.UTF_8)
            Regex("<si>(.*?)</si>", RegexOption.DOT_MATCHES_ALL).findAll(xml).forEach { si ->
                strings.add(Regex("<t[^>]*>([^<]*)</t>").findAll(si.value).joinToString("") {
                    it.groupValues[1]
                })
            }
        }

        val sheetNames = parts.keys.filter { it.matches(Regex("xl/worksheets/sheet\\d+\\.xml")) }
        // Only the first sheet that holds a fillable task block is rewritten.
        var done = false
        for (sheetName in sheetNames) {
            if (done) break
            val sheetBytes = parts[sheetName] ?: continue
            val sheetXml = String(sheetBytes, Charsets.UTF_8)

            val rowRegex = Regex("<row[^>]*?(?:/>|>.*?</row>)", RegexOption.DOT_MATCHES_ALL)
            val rows = rowRegex.findAll(sheetXml).toList()
            if (rows.isEmpty()) continue
            val cellMaps = rows.map { rowCellMap(it.value) }
            val maxCol = cellMaps.flatMap { it.keys }.maxOrNull() ?: 0
            // Every row is padded to maxCol + 1 entries, and absent cells read as "".
            val rowTexts = cellMaps.map { cm -> (0..maxCol).map { c -> cm[c]?.let { cellText(strings, it) } ?: "" } }

            fun rowNum(m: MatchResult): Int {
                val head = m.value.substringBefore(">")
                return Regex("r=\"(\\d+)\"").find(head)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            }
            val rowNums = rows.map { rowNum(it) }

            // Find the header row: the first row that headerMap recognises.
            var h = -1; var hm: HeaderMap? = null
            for (i in rowTexts.indices) {
                val m = headerMap(rowTexts[i])
                if (m != null) { h = i; hm = m; break }
            }
            if (h < 0 || hm == null) continue

            // Data rows: consecutive rows after the header whose AI columns carry content, stopping at the
            // next section heading. That region is the task block the model's steps replace.
            val aiCols = listOf(hm.step, hm.hazard, hm.risk, hm.control, hm.ppe).filter { it >= 0 }
            val dataIdx = ArrayList<Int>()
            var ri = h + 1
            while (ri < rowTexts.size) {
                if (isSectionHeading(hm, rowTexts[ri])) break
                val anyText = aiCols.any { c -> c < rowTexts[ri].size && rowTexts[ri][c].trim().isNotEmpty() }
                if (!anyText) break
                dataIdx.add(ri); ri++
            }
            if (dataIdx.isEmpty()) continue

            // Row template = the template's own widest data row, verbatim.
            val tplIdx = dataIdx.maxByOrNull { cellMaps[it].size } ?: dataIdx.last()
            val rowTemplateXml = rows[tplIdx].value

            // Column letters of each header cell, by column index.
            val headerLetters = HashMap<Int, String>()
            for ((c, cell) in cellMaps[h]) {
                val ref = Regex("r=\"([A-Z]+\\d+)\"").find(cell.substringBefore(">"))?.groupValues?.get(1) ?: ""
                headerLetters[c] = colLetters(ref)
            }
            val headerMaxCol = cellMaps[h].keys.maxOrNull() ?: 0

            // Each model row reuses the matching template data row when it reaches the header's last column,
            // otherwise the widest data row.
            val newRows = StringBuilder()
            table.rows.forEachIndexed { i, r ->
                val newR = rowNums[h] + 1 + i
                // A template row is reused only when it reaches the header's last column.
                // Otherwise a short row would leave later columns without cells to fill.
                val proto = if (i < dataIdx.size &&
                    (cellMaps[dataIdx[i]].keys.maxOrNull() ?: -1) >= headerMaxCol
                ) rows[dataIdx[i]].value else rowTemplateXml
                newRows.append(rewriteRow(hm, map, headerLetters, proto, newR, r, i + 1))
            }

            // Replace the template's data rows with our regenerated rows.
            val cutFrom = rows[dataIdx.first()].range.first
            // range.last is inclusive, so +1 makes the cut end just past the closing row tag.
            // dataIdx is contiguous because the collecting loop stops at the first gap.
            val cutTo = rows[dataIdx.last()].range.last + 1
            // The sheet must span both the template's last row and the last regenerated row. A
            // header at row 5 with 8 model rows gives max(existing, 13).
            // Rows after the block move down when the regenerated rows run past the block's last row.
            val blockEnd = rowNums[dataIdx.last()]
            val shift = maxOf(0, rowNums[h] + table.rows.size - blockEnd)
            val rest = shiftMerges(sheetXml.substring(cutTo)
                .replace(Regex("<row([^>]*)r=\"(\\d+)\"")) { m -> m.groupValues[2].toIntOrNull()?.let { "<row${m.groupValues[1]}r=\"${it + shift}\"" } ?: m.value }
                .replace(Regex("r=\"([A-Z]+)(\\d+)\"")) { m -> m.groupValues[2].toIntOrNull()?.let { "r=\"${m.groupValues[1]}${it + shift}\"" } ?: m.value },
                blockEnd + 1, blockEnd, -shift)
            val lastRow = maxOf((rowNums.maxOrNull() ?: 0) + shift, rowNums[h] + table.rows.size)
            var newSheet = sheetXml.substring(0, cutFrom) + newRows.toString() + rest
            // update the <dimension ref="A1:X31">
            newSheet = Regex("<dimension ref=\"[^\"]*\"/>").replace(newSheet,
                "<dimension ref=\"A1:${numToCol(maxCol + 1)}$lastRow\"/>")
            parts[sheetName] = newSheet.toByteArray(Charsets.UTF_8)
            done = true
        }

        var bytes = rezip(parts)
        // The labelled fill is still returned when no sheet had a task block, but it is marked as
        // structurally failed.
        if (!done) return Result(bytes, labeled.placed, tablePlaced = false)
        if (doc != null && topic.isNotBlank()) {
            val family = activityFamilyXlsx(bytes, doc)
            bytes = structuralXlsx(bytes, doc, topic, family)
            val violations = topicViolationsXlsx(bytes, doc, family)
            if (violations.isNotEmpty()) return Result(bytes, labeled.placed, tablePlaced = false,
                topicViolations = violations)
        }
        return Result(bytes, labeled.placed, tablePlaced = true)
    }

    private fun cellText(strings: List<String>, attr: String): String {
        // Only shared, formula-string and inline-string cells yield text. Numbers, booleans, and
        // shared-string indexes out of range read as "".
        val t = Regex("t=\"([a-zA-Z]+)\"").find(attr.substringBefore(">"))?.groupValues?.get(1) ?: ""
        return when (t) {
            "s" -> Regex("<v>(\\d+)</v>").find(attr)?.groupValues?.get(1)?.toIntOrNull()?.let { strings.getOrNull(it) } ?: ""
            "str" -> Regex("<v>([^<]*)</v>").find(attr)?.groupValues?.get(1) ?: ""
            "inlineStr" -> Regex("<t[^>]*>([^<]*)</t>").find(attr)?.groupValues?.get(1) ?: ""
            else -> ""
        }
    }

    private fun colLetters(ref: String): String = buildString { for (ch in ref) if (ch.isLetter()) append(ch) }
    /**
     * Letters count from 1, so "A" is 1, "Z" is 26 and "AB" is 1*26+2 = 28. colIndexOf subtracts 1
     * for a 0-based index.
     */
    private fun colToNum(col: String): Int { var n = 0; for (ch in col) n = n * 26 + (ch - 'A' + 1); return n }
    /**
     * Bijective base 26 with no zero digit, so the n - 1 shifts keep 26 as "Z" rather than "A@".
     * For example, 1 gives "A", 26 gives "Z", 27 gives "AA" and 28 gives "AB".
     */
    private fun numToCol(n0: Int): String { var n = n0; val sb = StringBuilder(); while (n > 0) { val r = (n - 1) % 26; sb.append(('A' + r)); n = (n - 1) / 26 }; return sb.reverse().toString() }
    private fun colIndexOf(cellAttrs: String): Int {
        val l = Regex("r=\"([A-Z]+)\\d+\"").find(cellAttrs.substringBefore(">"))?.groupValues?.get(1) ?: return -1
        return colToNum(l) - 1
    }

    // Map of column index -> full `<c .../>` string for a row.
    private fun rowCellMap(rowXml: String): Map<Int, String> {
        val out = HashMap<Int, String>()
        // The non-greedy alternation matches both self-closing cells and cells with content. Cells
        // without an r reference are dropped.
        Regex("<c[^>]*?(?:/>|>.*?</c>)", RegexOption.DOT_MATCHES_ALL).findAll(rowXml).forEach { m ->
            val idx = colIndexOf(m.value)
            if (idx >= 0) out[idx] = m.value
        }
        return out
    }

    private fun isSectionHeading(map: HeaderMap, rowText: List<String>): Boolean {
        // "N. Title" in the step column and nothing in the content columns -> the first row of the next section.
        val step = rowText.getOrNull(map.step)?.trim() ?: ""
        // Matches numbered headings such as "3. Title" or "3) Title".
        if (!Regex("^\\d+[\\.\\)]\\s+\\S").containsMatchIn(step)) return false
        return listOf(map.hazard, map.risk, map.control, map.ppe)
            .filter { it >= 0 }
            .all { rowText.getOrNull(it).orEmpty().trim().isEmpty() }
    }

    // Header column letters for a column index, or the letters computed from the index.
    private fun colLettersFor(letters: HashMap<Int, String>, idx: Int): String = letters[idx] ?: numToCol(idx + 1)

    /** Writes [values] into the template columns of row XML [outerOrigin], blanks its other
     *  cells and renumbers the row to [rowNum]; [lw] fills the number column when present. */
    private fun rewriteRow(tmpl: HeaderMap, act: HeaderMap, colLetters: HashMap<Int, String>, outerOrigin: String, rowNum: Int, values: List<String>, lw: Int): String {
        val existing = rowCellMap(outerOrigin)
        // A row with no cells is returned as is, without being renumbered.
        if (existing.isEmpty()) return outerOrigin
        val aligned = listOf(
            tmpl.step to rewriteRowValueFor(values, tmpl.step, act.step),
            tmpl.hazard to rewriteRowValueFor(values, tmpl.hazard, act.hazard),
            tmpl.risk to rewriteRowValueFor(values, tmpl.risk, act.risk),
            tmpl.control to rewriteRowValueFor(values, tmpl.control, act.control),
            tmpl.ppe to rewriteRowValueFor(values, tmpl.ppe, act.ppe),
        ).filter { it.first >= 0 }
        val semantic = aligned + if (tmpl.num >= 0) listOf(tmpl.num to lw.toString()) else emptyList()
        var outer = outerOrigin
        val covered = semantic.map { it.first }.toSet()
        for ((colIdx, value) in semantic) {
            val cellTag = existing[colIdx]
            if (cellTag != null) {
                // Cells are located by their exact text, so the first identical tag in the row is
                // the one replaced.
                val pos = outer.indexOf(cellTag)
                if (pos >= 0) {
                    outer = outer.replaceRange(pos, pos + cellTag.length, rewriteRowStyledCell(rowNum, colLetters, colIdx, value, rewriteRowStyleOf(cellTag))).toString()
                }
            } else {
                // Cell absent from donor row — append to its end so the value isn't dropped.
                outer = outer.replace("</row>", rewriteRowStyledCell(rowNum, colLetters, colIdx, value, null) + "</row>")
            }
        }
        // Clear template->activity alignment leftovers: existing cells not in semantic.
        for ((colIdx, cellTag) in existing) {
            // Uncovered cells are blanked but keep their style, so the row's formatting survives.
            if (colIdx !in covered) {
                val pos = outer.indexOf(cellTag)
                if (pos >= 0) {
                    outer = outer.replaceRange(pos, pos + cellTag.length, rewriteRowStyledCell(rowNum, colLetters, colIdx, "", rewriteRowStyleOf(cellTag))).toString()
                }
            }
        }
        // Only the first r="digits" after "<row" is rewritten, i.e. the row's own number. The cell
        // references were already built with rowNum, so the whole row now points at rowNum.
        return Regex("<row([^>]*)r=\"\\d+\"").replaceFirst(outer, "<row\$1r=\"$rowNum\"")
    }

    /** The activity value at [actIdx] for template column [tmplIdx]; empty when the
     *  template column is missing or the activity has no such value. */
    private fun rewriteRowValueFor(values: List<String>, tmplIdx: Int, actIdx: Int): String {
        if (tmplIdx < 0) return ""
        // An activity index of -1 or past the end yields "".
        return values.getOrNull(actIdx) ?: ""
    }

    /** An inline-string cell for column [colIdx] of row [rowNum], carrying style
     *  [styleFallback] when one is given. */
    private fun rewriteRowStyledCell(rowNum: Int, colLetters: HashMap<Int, String>, colIdx: Int, value: String, styleFallback: String?): String {
        val cellRef = colLettersFor(colLetters, colIdx) + rowNum
        // Inline strings avoid touching sharedStrings.xml. The value is XML-escaped.
        return "<c r=\"$cellRef\"" + (if (styleFallback != null) " s=\"$styleFallback\"" else "") + " t=\"inlineStr\"><is><t>${esc(value)}</t></is></c>"
    }

    private fun rewriteRowStyleOf(cellTag: String): String? {
        val open = cellTag.substringBefore(">")
        // Only the opening tag is searched, so text inside the cell cannot supply a style.
        return Regex(" s=\"(\\d+)\"").find(open)?.groupValues?.get(1)
    }

    /**
     * A row-STRUCTURAL pass, applied when the template still names a different activity
     * (stale words). It retitles the task-title row, replaces the stale Purpose paragraph
     * with the Introduction/Purpose section of [doc], then deletes every span that
     * [structuralFirstViolation] reports until none remains.
     */
    @Throws(IOException::class)
    private fun structuralXlsx(bytes: ByteArray, doc: GenDocument, topic: String, family: ActivityFamily): ByteArray {
        val parts = TemplateReport.unzip(bytes)
        val sheetName = parts.keys.firstOrNull { it.matches(Regex("""xl/worksheets/sheet\d+\.xml""")) } ?: return bytes
        val sheetXml = parts[sheetName]?.toString(Charsets.UTF_8) ?: return bytes
        val shared = arrayListOf<String>()
        // Each <si> joins all of its <t> runs, so rich-text strings read whole. List order matches
        // the shared-string indices.
        parts["xl/sharedStrings.xml"]?.toString(Charsets.UTF_8)?.let { sst ->
            Regex("""<si>(.*?)</si>""", RegexOption.DOT_MATCHES_ALL).findAll(sst).forEach { si ->
                shared.add(Regex("""<t[^>]*>([^<]*)</t>""").findAll(si.value).joinToString("") { it.groupValues[1] })
            }
        }
        val rowRe = Regex("""<row[^>]*?(?:/>|>.*?</row>)""", RegexOption.DOT_MATCHES_ALL)
        val cellRe = Regex("""<c[^>]*?(?:/>|>.*?</c>)""", RegexOption.DOT_MATCHES_ALL)
        val rows = rowRe.findAll(sheetXml).toList()
        if (rows.isEmpty()) return bytes
        // Only cells present in the XML are listed, so an index here counts cells in order, not
        // columns. firstOrNull() is the first written cell, which need not be column A.
        val rowCells = rows.map { row -> cellRe.findAll(row.value).map { structuralCellText(shared, it.value) }.toList() }
        val templateText = rowCells.flatten().joinToString(" ")
        val stalePhrases = oldActivityMarkers(templateText, aiTextOf(doc))
        // The stale check runs before any edit, so a template without stale words comes back as
        // the original bytes.
        if (!hasStaleWords(templateText, aiTextOf(doc))) return bytes
        val hasPlaceholder: (String) -> Boolean = { text -> stalePhrases.any { text.contains(it, ignoreCase = true) } }
        val introParas = doc.sections.firstOrNull { norm(it.heading).let { h -> "introduction" in h || "purpose" in h } }
            ?.let { sec -> buildList { addAll(sec.paragraphs.filter { it.isNotBlank() }); addAll(sec.bullets.filter { it.isNotBlank() }.map { "• $it" }) } }
            .orEmpty()
        // rowOuters stays index-aligned with rows. Edits replace entries and never add or remove
        // any, which the splice below relies on.
        val rowOuters = rows.map { it.value }.toMutableList()
        // Retitle a task-title row (the row after the "Job Safety Analysis" header row) to the
        // user's activity when the template's title cell still names the old activity. The
        // title is cell TEXT in a row slot the template already reserves, not a row added/removed.
        rowCells.indexOfFirst { r -> r.any { norm(it).contains("jobsafetyanalysis") } }.let { hdr ->
            if (hdr >= 0 && hdr + 1 < rowCells.size) {
                val title = rowCells[hdr + 1].firstOrNull().orEmpty()
                if (title.isNotBlank() && hasPlaceholder(title)) structuralSetCellText(rowOuters, cellRe, hdr + 1, 0, "$topic Activities")
            }
        }
        // Replace the stale PURPOSE paragraph (the first non-blank row under the numbered
        // Purpose heading) with the Introduction/Purpose section text of this activity.
        val parIdx = rowCells.indexOfFirst { r -> val c = r.firstOrNull().orEmpty(); Regex("""^\d+[\.\)]\s+""").containsMatchIn(c) && norm(c).contains("purpose") }
        if (parIdx >= 0 && introParas.isNotEmpty()) {
            for (j in parIdx + 1 until rowCells.size) {
                val c = rowCells[j].firstOrNull().orEmpty()
                // Reaching the next numbered heading ends the search, so a Purpose section with
                // only blank rows stays untouched.
                if (Regex("""^\d+[\.\)]\s+\S""").containsMatchIn(c)) break
                // All intro paragraphs and bullets go into the single first cell, separated by
                // newlines.
                if (rowCells[j].any { it.isNotBlank() }) { structuralSetCellText(rowOuters, cellRe, j, 0, introParas.joinToString("\n")); break }
            }
        }
        // Rebuild the sheet XML with the retitled rows spliced in.
        val sb = StringBuilder(); var pos = 0; var k = 0
        // range.last is inclusive, hence +1 for the next copy start.
        for (m in rows) { sb.append(sheetXml, pos, m.range.first); sb.append(rowOuters[k]); k++; pos = m.range.last + 1 }
        sb.append(sheetXml, pos, sheetXml.length)
        var out = sb.toString()
        // Delete each violating span until the sheet has none left.
        while (true) {
            // Violations are searched again on the edited XML each time, because a deletion shifts
            // every later offset. The loop ends only when structuralFirstViolation returns null.
            val (start, end) = structuralXlsxFirstViolation(rowRe, family, cellRe, shared, doc, out) ?: break
            out = structuralXlsxDeleteSpan(rowRe, out, start, end)
        }
        parts[sheetName] = out.toByteArray(Charsets.UTF_8)
        return rezip(parts)
    }

    /** Resolves one structural [<c>] tag to its displayed text (shared / formula string / inline). */
    private fun structuralCellText(shared: ArrayList<String>, cell: String): String {
        val open = cell.substringBefore(">")
        val t = Regex("""t="([a-zA-Z]+)"""").find(open)?.groupValues?.get(1) ?: ""
        return when (t) {
            "s" -> shared.getOrNull(Regex("<v>(\\d+)</v>").find(cell)?.groupValues?.get(1)?.toIntOrNull() ?: return "") ?: ""
            "str" -> Regex("<v>([^<]*)</v>").find(cell)?.groupValues?.get(1) ?: ""
            "inlineStr" -> Regex("<t[^>]*>([^<]*)</t>").find(cell)?.groupValues?.get(1) ?: ""
            else -> ""
        }
    }

    /** Replaces row [rowIdx]'s [colIdx]-th cell with an inline-string cell carrying [text],
     *  keeping the cell's column reference. Leaves the row unchanged if the cell is absent. */
    private fun structuralSetCellText(rows: MutableList<String>, cellRe: Regex, rowIdx: Int, colIdx: Int, text: String) {
        val row = rows[rowIdx]
        val cells = cellRe.findAll(row).toList()
        // colIdx is a position among the written cells, not a column letter.
        if (colIdx >= cells.size) return
        val oldCell = cells[colIdx].value
        // A cell without an r attribute is left unchanged.
        val ref = Regex("""r="([^"]+)"""").find(oldCell.substringBefore(">"))?.groupValues?.get(1) ?: return
        val newCell = "<c r=\"$ref\" t=\"inlineStr\"><is><t>${esc(text)}</t></is></c>"
        val cellPos = row.indexOf(oldCell)
        if (cellPos >= 0) rows[rowIdx] = row.replaceRange(cellPos, cellPos + oldCell.length, newCell)
    }

    // True when the section named by a numbered worksheet row is already covered by the document.
    private fun structuralXlsxSectionMapped(document: GenDocument, s: String): Boolean {
        val cell = norm(s)
        // Purpose and scope are tested before emergency, so a cell naming both maps by heading
        // introduction/purpose.
        return when {
            "purpose" in cell || "scope" in cell ->
                document.sections.any { val h = norm(it.heading); "introduction" in h || "purpose" in h }
            "emergency" in cell -> document.sections.any { norm(it.heading).contains("emergency") }
            "jobsafetyanalysis" in cell || cell == "jsa" -> true
            else -> false
        }
    }

    // Rows from the JSA table header up to the next numbered section row; null if no header row is found.
    private fun structuralXlsxJsaTableRange(rowTexts: List<List<String>>): IntRange? {
        val hi = rowTexts.indices.firstOrNull { headerMap(rowTexts[it]) != null } ?: return null
        var end = rowTexts.size
        // With no later numbered row, the table extends to the last row.
        for (i in hi + 1 until rowTexts.size) if (Regex("^\\d+[\\.\\)]\\s+\\S").containsMatchIn(rowTexts[i].firstOrNull().orEmpty())) { end = i; break }
        return hi until end
    }

    // Row span of the first numbered section that the document does not cover, lies outside the JSA table
    // and whose rows hit the activity family; null if there is none.
    private fun structuralXlsxFirstViolation(rowRegex: Regex, family: ActivityFamily, cellRegex: Regex, shared: ArrayList<String>, document: GenDocument, xml: String): Pair<Int, Int>? {
        val rows = rowRegex.findAll(xml).toList()
        if (rows.isEmpty()) return null
        val rowTexts = rows.map { row -> cellRegex.findAll(row.value).map { structuralCellText(shared, it.value) }.toList() }
        val tableRows = structuralXlsxJsaTableRange(rowTexts)
        val stepRows = rowTexts.indices.filter { Regex("^\\d+[\\.\\)]\\s+\\S").containsMatchIn(rowTexts[it].firstOrNull().orEmpty()) }
        stepRows.forEachIndexed { idx, rowIndex ->
            val section = rowTexts[rowIndex].firstOrNull().orEmpty()
            // A section runs until the next numbered row, or to the end of the sheet after the
            // last one.
            val end = if (idx + 1 < stepRows.size) stepRows[idx + 1] else rowTexts.size
            // Sections overlapping the JSA table are left alone.
            if (tableRows != null && rowIndex < tableRows.last + 1 && end > tableRows.first) return@forEachIndexed
            if (!structuralXlsxSectionMapped(document, section) && familyHit((rowIndex until end).map { rowTexts[it].joinToString(" ") }, family.words)) return rowIndex to end
        }
        return null
    }

    // Removes rows [firstRow, lastRowExcl) from the sheet XML and shifts the row numbers, cell references
    // and the dimension below them.
    private fun structuralXlsxDeleteSpan(rowRegex: Regex, block: String, firstRow: Int, lastRowExcl: Int): String {
        val rows = rowRegex.findAll(block).toList()
        // firstRow and lastRowExcl index the matched row elements, not r values, and need firstRow
        // < lastRowExcl <= row count.
        val start = rows[firstRow].range.first
        val end = rows[lastRowExcl - 1].range.last + 1
        val delta = lastRowExcl - firstRow
        val candidate = block.substring(0, start) + block.substring(end)
        // Only text after the cut is renumbered, so rows above the deleted span keep their
        // numbers.
        val tail = candidate.substring(start)
            .replace(Regex("<row([^>]*)r=\"(\\d+)\"")) { m -> m.groupValues[2].toIntOrNull()?.let { "<row${m.groupValues[1]}r=\"${it - delta}\"" } ?: m.value }
            .replace(Regex("r=\"([A-Z]+)(\\d+)\"")) { m -> m.groupValues[2].toIntOrNull()?.let { "r=\"${m.groupValues[1]}${it - delta}\"" } ?: m.value }
        val firstNum = Regex("r=\"(\\d+)\"").find(rows[firstRow].value.substringBefore(">"))?.groupValues?.get(1)?.toIntOrNull()
        val lastNum = Regex("r=\"(\\d+)\"").find(rows[lastRowExcl - 1].value.substringBefore(">"))?.groupValues?.get(1)?.toIntOrNull()
        val shifted = candidate.substring(0, start) +
            if (firstNum != null && lastNum != null) shiftMerges(tail, firstNum, lastNum, delta) else tail
        // The dimension is clamped to at least 1. For example, A1:F40 with 3 rows deleted becomes
        // A1:F37.
        return shifted.replace(Regex("<dimension ref=\"([A-Z]+\\d+):([A-Z]+)(\\d+)\"/>")) { m ->
            m.groupValues[3].toIntOrNull()?.let { "<dimension ref=\"${m.groupValues[1]}:${m.groupValues[2]}${maxOf(1, it - delta)}\"/>" } ?: m.value
        }
    }

    // Moves merged ranges below rows [firstNum, lastNum] up by delta, trims ranges reaching into
    // those rows and drops ranges lying wholly inside them.
    private fun shiftMerges(xml: String, firstNum: Int, lastNum: Int, delta: Int): String {
        val moved = xml.replace(Regex("<mergeCell ref=\"([A-Z]+)(\\d+):([A-Z]+)(\\d+)\"\\s*/>")) { m ->
            val a0 = m.groupValues[2].toIntOrNull() ?: return@replace m.value
            val b0 = m.groupValues[4].toIntOrNull() ?: return@replace m.value
            val a = if (a0 > lastNum) a0 - delta else if (a0 >= firstNum) firstNum else a0
            val b = if (b0 > lastNum) b0 - delta else if (b0 >= firstNum) firstNum - 1 else b0
            if (a > b) "" else "<mergeCell ref=\"${m.groupValues[1]}$a:${m.groupValues[3]}$b\"/>"
        }
        val count = Regex("<mergeCell ").findAll(moved).count()
        return if (count == 0) moved.replace(Regex("<mergeCells[^>]*>\\s*</mergeCells>"), "")
        else moved.replace(Regex("<mergeCells count=\"\\d+\""), "<mergeCells count=\"$count\"")
    }

    /** Returns the row after the "Job Safety Analysis" title and the text of the numbered purpose section of the first worksheet. */
    private fun xlsxFamilySources(bytes: ByteArray): List<String> {
        val entries = TemplateReport.unzip(bytes)
        // Two empty strings keep the destructuring in activityFamilyXlsx valid when no worksheet
        // exists.
        val name = entries.keys.firstOrNull { it.matches(Regex("""xl/worksheets/sheet\d+\.xml""")) } ?: return listOf("", "")
        val xml = String(entries[name] ?: return listOf("", ""), Charsets.UTF_8)
        val shared = ArrayList<String>()
        entries["xl/sharedStrings.xml"]?.let { sharedBytes ->
            val shared_xml = String(sharedBytes, Charsets.UTF_8)
            // Rich-text runs of one <si> are joined, and list order matches the indexes that "s"
            // cells use.
            Regex("""<si>(.*?)</si>""", RegexOption.DOT_MATCHES_ALL).findAll(shared_xml).forEach { shared.add(Regex("""<t[^>]*>([^<]*)</t>""").findAll(it.value).joinToString("") { t -> t.groupValues[1] }) }
        }
        val rowRegex = Regex("""<row[^>]*>.*?</row>""", RegexOption.DOT_MATCHES_ALL)
        val cellRegex = Regex("""<c[^>]*?(?:/>|>.*?</c>)""", RegexOption.DOT_MATCHES_ALL)
        val rowTexts = rowRegex.findAll(xml).map { row -> cellRegex.findAll(row.value).map { xlsxFamilySourcesCellText(shared, it.value) }.toList() }.toList()
        val summaryHeader = rowTexts.indexOfFirst { row -> row.any { "jobsafetyanalysis" in norm(it) } }
        // Empty when there is no title row or the title is the last row.
        val already = summaryHeader.takeIf { it >= 0 && it + 1 < rowTexts.size }?.let { rowTexts[it + 1].joinToString(" ") }.orEmpty()
        val purposeRow = rowTexts.indexOfFirst { Regex("^\\d+[\\.\\)]\\s+").containsMatchIn(it.firstOrNull().orEmpty()) && "purpose" in norm(it.firstOrNull().orEmpty()) }
        val purpose = if (purposeRow < 0) "" else {
            val end = ((purposeRow + 1) until rowTexts.size).firstOrNull { Regex("^\\d+[\\.\\)]\\s+\\S").containsMatchIn(rowTexts[it].firstOrNull().orEmpty()) } ?: rowTexts.size
            ((purposeRow + 1) until end).joinToString(" ") { rowTexts[it].joinToString(" ") }
        }
        return listOf(already, purpose)
    }

    // Text of one XLSX cell: shared, formula-string or inline string; other cell types read as empty.
    internal fun xlsxFamilySourcesCellText(shared: ArrayList<String>, cell: String): String = when (Regex("""t="([a-zA-Z]+)"""").find(cell.substringBefore(">"))?.groupValues?.get(1).orEmpty()) {
        "s" -> Regex("""<v>(\d+)</v>""").find(cell)?.groupValues?.get(1)?.toIntOrNull()?.let(shared::getOrNull).orEmpty()
        "str" -> Regex("""<v>([^<]*)</v>""").find(cell)?.groupValues?.get(1).orEmpty()
        "inlineStr" -> Regex("""<t[^>]*>([^<]*)</t>""").find(cell)?.groupValues?.get(1).orEmpty()
        else -> ""
    }

    private fun activityFamilyXlsx(bytes: ByteArray, doc: GenDocument): ActivityFamily {
        val (already, purpose) = xlsxFamilySources(bytes)
        return activityFamily(listOf(already, purpose), aiTextOf(doc))
    }

    /** Headings of the sections of a pasted JSA workbook whose text is flagged for the activity
     *  family (or, for an unknown family, as an old activity); the whole body is checked when
     *  no numbered section headings exist. */
    private fun topicViolationsXlsx(bytes: ByteArray, doc: GenDocument, family: ActivityFamily): List<String> {
        val zip = TemplateReport.unzip(bytes)
        // Only the first worksheet entry found is read. With no worksheet, nothing is flagged.
        val name = zip.keys.firstOrNull { it.matches(Regex("xl/worksheets/sheet\\d+\\.xml")) } ?: return emptyList()
        val xml = zip[name]?.toString(Charsets.UTF_8) ?: return emptyList()
        val shared = ArrayList<String>()
        // Shared strings are indexed in <si> order, and the runs inside one <si> are joined into a
        // single string.
        zip["xl/sharedStrings.xml"]?.toString(Charsets.UTF_8)?.let { sx ->
            Regex("<si>(.*?)</si>", RegexOption.DOT_MATCHES_ALL).findAll(sx).forEach { si ->
                shared.add(Regex("<t[^>]*>([^<]*)</t>").findAll(si.value).joinToString("") { it.groupValues[1] })
            }
        }
        val rowRe = Regex("<row[^>]*>.*?</row>", RegexOption.DOT_MATCHES_ALL)
        // Self-closing cells are matched too, so they count as empty strings instead of being
        // dropped from the row.
        val cellRe = Regex("<c[^>]*?(?:/>|>.*?</c>)", RegexOption.DOT_MATCHES_ALL)
        val rows = rowRe.findAll(xml).map { r ->
            cellRe.findAll(r.value).map { topicViolationsXlsxCellText(shared, it.value) }.toList()
        }.toList()
        if (rows.isEmpty()) return emptyList()
        val markers = oldActivityMarkers(rows.flatten().joinToString(" "), aiTextOf(doc))
        fun violates(body: List<String>) = if (family.known) familyHit(body, family.words) else isOldActivity(body, markers)

        val numbered = Regex("^\\d+[\\.\\)]\\s+\\S")

        val headerIdx = rows.indices.firstOrNull { headerMap(rows[it]) != null }
        // The header row's table runs until the next numbered heading
        val rallEnd = if (headerIdx == null) rows.size else {
            (headerIdx + 1 until rows.size).firstOrNull { numbered.containsMatchIn(rows[it].firstOrNull().orEmpty()) } ?: rows.size
        }
        val flagged = ArrayList<String>()
        val headings = rows.indices.filter { numbered.containsMatchIn(rows[it].firstOrNull().orEmpty()) }
        if (headings.isNotEmpty()) {
            headings.forEachIndexed { k, s ->
                val e = if (k + 1 < headings.size) headings[k + 1] else rows.size
                // Skips any section overlapping the header table (headerIdx until rallEnd), so the
                // header table is never checked as a section.
                if (headerIdx != null && s < rallEnd && e > headerIdx) return@forEachIndexed
                if (violates(rows.subList(s, e).map { it.joinToString(" ") })) flagged.add(rows[s].firstOrNull().orEmpty())
            }
        } else {
            val titleIdx = rows.indexOfFirst { row -> row.any { norm(it).contains("jobsafetyanalysis") } }
            // The title row, the row after it and the header table's rows are left out of the body
            // check.
            val body = rows.filterIndexed { i, _ ->
                i != titleIdx && (titleIdx < 0 || i != titleIdx + 1) &&
                    (headerIdx == null || i < headerIdx || i >= rallEnd)
            }.map { it.joinToString(" ") }
            if (violates(body)) flagged.add("Body (no section headings detected)")
        }
        return flagged
    }

    internal fun topicViolationsXlsxCellText(shared: ArrayList<String>, c: String): String {
        val attr = c.substringBefore(">")
        // Only shared-string, formula-string and inline-string cells give text; numeric, boolean
        // and untyped cells read as empty.
        val t = Regex("""t="([a-zA-Z]+)"""").find(attr)?.groupValues?.get(1) ?: ""
        return when (t) {
            "s" -> Regex("<v>(\\d+)</v>").find(c)?.groupValues?.get(1)?.toIntOrNull()?.let { shared.getOrNull(it) } ?: ""
            "str" -> Regex("<v>([^<]*)</v>").find(c)?.groupValues?.get(1) ?: ""
            "inlineStr" -> Regex("<t[^>]*>([^<]*)</t>").find(c)?.groupValues?.get(1) ?: ""
            else -> ""
        }
    }

    fun fillDocx(
        template: ByteArray,
        fields: List<Pair<String, String>>,
        table: GenTable?,
    ): Result = fillDocxImpl(template, fields, table, null, "")

    fun fillDocx(
        template: ByteArray,
        fields: List<Pair<String, String>>,
        doc: GenDocument,
        activity: String = "",
    ): Result = fillDocxImpl(template, fields, jsaTableOf(doc), doc, activity)

    private fun fillDocxImpl(
        template: ByteArray,
        fields: List<Pair<String, String>>,
        table: GenTable?,
        doc: GenDocument?,
        activity: String,
    ): Result {
        // A template column is written only when it exists (col >= 0); the value comes from the AI row's column aiCol.
        fun valueFor(row: List<String>, col: Int, aiCol: Int): String = if (col >= 0) row.getOrNull(aiCol) ?: "" else ""

        val topic = if (doc != null) topicPhrase(activity, doc.title) else ""
        val pro = AttachFill.fillDocx(template, jsaPairs(fields, topic))
        if (table != null && table.rows.isNotEmpty()) {
            // Without an AI column map, only the field pass is returned, flagged as not filled.
            val hdr = aiColumnMap(table) ?: return Result(pro.bytes, pro.placed, false)
            val parts = TemplateReport.unzip(pro.bytes)
            val docPart = parts["word/document.xml"] ?: return Result(pro.bytes, pro.placed, false)
            var x = docPart.toString(Charsets.UTF_8)
            // Only top-level tables: a table nested inside another one is skipped.
            val tbls = tagSpans(x, "tbl")
            val acts = tbls.filterIndexed { i, t ->
                tbls.filterIndexed { j, _ -> j != i }.none { t.start > it.start && t.end <= it.end }
            }
            var filledAny = false
            for (tb in acts) {
                val rs = rowsOf(tb.xml); if (rs.size < 2) continue
                // The table is recognised by its own header row.
                val hdrCells = cellsOf(rs[0].xml)
                val hdrTxt = hdrCells.map { textOf(it.xml).trim() }
                val hm = headerMap(hdrTxt) ?: continue
                val rows = table.rows
                // Fallback row template: the widest body row, else the last row.
                val dataRow = rs.drop(1).maxByOrNull { cellsOf(it.xml).size }?.xml ?: rs.last().xml
                val out = StringBuilder()
                out.append(rs[0].xml)
                for ((i, ai) in rows.withIndex()) {
                    val n = i + 1
                    // Reuse the template's body row at the same position while it is at least as wide as the header.
                    var src = if (n < rs.size && cellsOf(rs[n].xml).size >= hdrCells.size) rs[n].xml else dataRow
                    val cs = cellsOf(src)
                    // A cell-less row is skipped, but n still advances, so the number column
                    // follows the AI row index rather than the output position.
                    if (cs.isEmpty()) continue
                    val vals = listOf(
                        hm.step to valueFor(ai, hm.step, hdr.step),
                        hm.hazard to valueFor(ai, hm.hazard, hdr.hazard),
                        hm.risk to valueFor(ai, hm.risk, hdr.risk),
                        hm.control to valueFor(ai, hm.control, hdr.control),
                        hm.ppe to valueFor(ai, hm.ppe, hdr.ppe),
                    ).filter { it.first >= 0 }
                    // The number column gets the 1-based AI row index.
                    val numVal = if (hm.num >= 0) listOf(hm.num to n.toString()) else emptyList()
                    val written = (vals.map { it.first } + numVal.map { it.first }).toSet()
                    val edits = ArrayList<Triple<Int, Int, String>>()
                    for ((col, v) in vals + numVal) {
                        // Mapped columns past this row's cell count are silently ignored.
                        if (col < cs.size) {
                            val c = cs[col]
                            edits.add(Triple(c.start, c.end, rewriteCellText(c.xml, v)))
                        }
                    }
                    // Every cell without a mapped value is cleared.
                    for ((ci, c) in cs.withIndex()) {
                        if (ci !in written) edits.add(Triple(c.start, c.end, rewriteCellText(c.xml, "")))
                    }
                    // Apply from the end so earlier offsets stay valid.
                    for ((start, end, text) in edits.sortedByDescending { it.first }) {
                        src = src.substring(0, start) + text + src.substring(end)
                    }
                    out.append(src)
                }
                // Splice keeps everything up to the header row's end and after the last row, and
                // replaces every template body row with the generated rows; template rows beyond
                // the AI row count are dropped.
                val newTbl = tb.xml.substring(0, rs[0].end) +
                    out.toString().substring(rs[0].xml.length) +
                    tb.xml.substring(rs.last().end)
                x = x.substring(0, tb.start) + newTbl + x.substring(tb.end)
                // Only the first top-level table whose header maps is filled; later matching
                // tables are left as they are.
                filledAny = true; break
            }
            if (!filledAny) return Result(pro.bytes, pro.placed, false)
            val newParts = HashMap(parts); newParts["word/document.xml"] = x.toByteArray(Charsets.UTF_8)
            var bytes = rezip(newParts)
            // Structural pass and topic check, only when there is a document and a topic.
            if (doc != null && topic.isNotBlank()) {
                val family = activityFamilyDocx(x, doc)
                bytes = structuralDocx(bytes, doc, topic, family)
                val topicDefects = topicViolationsDocx(bytes, doc, family)
                // On topic defects the structured but unpaginated package is returned, flagged as
                // not filled.
                if (topicDefects.isNotEmpty()) return Result(bytes, pro.placed, false, topicDefects)
            }
            // Pagination runs only on the fully successful path.
            return Result(paginateDocx(bytes), pro.placed, true)
        }
        return Result(pro.bytes, pro.placed, false)
    }

    /** Apply [DocxPagination.paginationPass] to the document.xml. Returns [docBytes] unchanged if the
     *  package has no word/document.xml. */
    private fun paginateDocx(docBytes: ByteArray): ByteArray {
        val parts = TemplateReport.unzip(docBytes)
        val xml = parts["word/document.xml"] ?: return docBytes
        val paged = DocxPagination.paginationPass(String(xml, Charsets.UTF_8))
        val out = HashMap(parts); out["word/document.xml"] = paged.toByteArray(Charsets.UTF_8)
        return rezip(out)
    }

    private fun boldOn(rPrInner: String): Boolean {
        // Matches <w:b/> or <w:b .../> but not <w:bCs/>; a missing w:val counts as bold, and any
        // other value such as "false", "0" or "off" does not.
        val m = Regex("""<w:b(\s[^>]*)?/>""").find(rPrInner) ?: return false
        val v = Regex("""w:val="([^"]+)"""").find(m.value)?.groupValues?.get(1)?.lowercase()
        return v == null || v == "true" || v == "1" || v == "on"
    }
    private fun paraBold(paraXml: String): Boolean = tagSpans(paraXml, "r").any { r ->
        val rPr = Regex("""<w:rPr>.*?</w:rPr>""", RegexOption.DOT_MATCHES_ALL).find(r.xml)?.value ?: return@any false
        boldOn(rPr) && textOf(r.xml).isNotBlank()
    }
    private fun numPrLevel(paraXml: String): Int {
        val np = Regex("""<w:numPr>.*?</w:numPr>""", RegexOption.DOT_MATCHES_ALL).find(paraXml)?.value ?: return -1
        // No numPr gives -1; numPr without an ilvl counts as level 0.
        return Regex("""<w:ilvl\s+w:val="(\d+)"""").find(np)?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }
    private fun isTitleLike(t: String): Boolean {
        // Title-like means 1 to 120 characters after trimming, with no trailing period.
        val s = t.trim(); return s.isNotEmpty() && s.length <= 120 && !s.endsWith('.')
    }

    /** Heading detection (cascade). Skips the "Job Safety Analysis" paragraph. If no heading reached
     *  level 1 but some reached 2, the level-2s are promoted to level 1. */
    private fun detectHeadings(bodyParas: List<Span>): List<Heading> {
        val fieldsIdx = bodyParas.indexOfFirst { norm(textOf(it.xml)).contains("jobsafetyanalysis") }
        // The paragraph right after the fields paragraph is barred only from the bold-short-title
        // rule.
        val tableIdx = if (fieldsIdx >= 0 && fieldsIdx + 1 < bodyParas.size) fieldsIdx + 1 else -1
        val out = ArrayList<Heading>()
        for ((i, p) in bodyParas.withIndex()) {
            if (i == fieldsIdx) continue                      // field value ("Job Safety Analysis")
            val style = pStyleOf(p.xml); val t = textOf(p.xml).trim()
            if (t.isEmpty()) continue
            if (style.equals("ListParagraph", true) || style.startsWith("List", true) ||
                t.startsWith("•") || t.startsWith("·") || t.startsWith("- ") || t.startsWith("– ") || t.startsWith("— ") || t.startsWith("* ")) continue
            val b = paraBold(p.xml); val np = numPrLevel(p.xml)
            val num1 = Regex("""^\d+[.\)]\s+\S""").containsMatchIn(t)        // "1) ..." / "1. ..."
            // "1.1 Foo" fails num1 because "1." is followed by a digit, not whitespace.
            val num2 = Regex("""^\d+[.\)]\d+\s+\S""").containsMatchIn(t)      // "1.1 ..." / "1)1 ..."
            // Order matters: explicit heading styles win, then bold numbering, then list
            // numbering, then plain numbering.
            val level = when {
                style.equals("Heading1", true) -> 1
                style.equals("Heading2", true) -> 2
                num2 && b -> 2
                num1 && b -> 1
                np >= 0 && b -> if (np == 0) 1 else 2
                np >= 0 && isTitleLike(t) -> if (np == 0) 1 else 2
                num2 && isTitleLike(t) -> 2
                num1 && isTitleLike(t) -> 1
                i != tableIdx && b && isTitleLike(t) -> 1   // bold short title, except right after the fields paragraph
                else -> 0
            }
            if (level != 0) out.add(Heading(t, level, p.start, p.end))
        }
        val hasTop = out.any { it.level == 1 }
        val hasSub = out.any { it.level == 2 }
        // Example: headings at levels [2, 2] become [1, 1]; any level-1 heading leaves the list
        // unchanged.
        if (!hasTop && hasSub) return out.map { if (it.level == 2) it.copy(level = 1) else it }
        return out
    }

    /** Activity markers from the first source that yields any (flag true); otherwise an empty family
     *  whose flag tells whether any source has markers at all. */
    private fun activityFamily(sources: List<String>, aiDocText: String): ActivityFamily {
        for (t in sources) {
            val markers = oldActivityMarkers(t, aiDocText)
            if (markers.isNotEmpty()) return ActivityFamily(markers, true)
        }
        // The hint ignores aiDocText, so it reports markers in the sources alone.
        val hint = sources.any { oldActivityMarkers(it, "").isNotEmpty() }
        return ActivityFamily(emptyList(), hint)
    }

    /** Collects the two docx family sources: the paragraph after the "Job Safety Analysis"
     *  title, and the purpose/scope text. Only paragraphs outside top-level tables count. */
    private fun docxFamilySources(docXml: String): List<String> {
        val tables = tagSpans(docXml, "tbl")
        // Top-level tables: those not nested inside another table.
        val tops = tables.filterIndexed { i, t ->
            tables.filterIndexed { j, _ -> j != i }
                .none { t.start > it.start && t.end <= it.end }
        }
        // sources[0] = the paragraph after the "Job Safety Analysis" title.
        val paras = tagSpans(docXml, "p").filter {
            // Paragraphs inside top-level tables, including nested ones, are excluded, so table
            // cells never count as title or purpose text.
            tops.none { t -> it.start > t.start && it.end <= t.end }
        }
        val jsaIdx = paras.indexOfFirst {
            norm(textOf(it.xml)).contains("jobsafetyanalysis")
        }
        // With no title, or a title as the last paragraph, sources[0] is empty.
        val src0 = if (jsaIdx >= 0 && jsaIdx + 1 < paras.size) {
            textOf(paras[jsaIdx + 1].xml)
        } else ""
        // sources[1] = paragraphs under the purpose/scope heading (else the first
        // non-blank paragraph after the one following the title).
        val hs = detectHeadings(paras)
        val purpose = hs.firstOrNull {
            val h = norm(it.title)
            h.contains("purpose") || h.contains("scope")
        }
        val src1 = if (purpose != null) {
            val hsEnd = hs.filter { it.start > purpose.start }
                .minOfOrNull { it.start } ?: docXml.length
            paras.filter { it.start >= purpose.end && it.start < hsEnd }
                .joinToString(" ") { textOf(it.xml) }
        } else {
            // The fallback skips the title and the paragraph used as sources[0], so sources[1]
            // does not repeat it.
            paras.drop(if (jsaIdx >= 0) jsaIdx + 2 else 0)
                .firstOrNull { textOf(it.xml).isNotBlank() }
                ?.let { textOf(it.xml) } ?: ""
        }
        return listOf(src0, src1)
    }

    private fun activityFamilyDocx(docXml: String, doc: GenDocument): ActivityFamily =
        activityFamily(docxFamilySources(docXml), aiTextOf(doc))

    /** Family membership: some family token shares its first 5 chars with a token of at
     *  least 5 chars in one of the units. */
    private fun familyHit(units: List<String>, family: List<String>): Boolean {
        // An empty family never hits.
        if (family.isEmpty()) return false
        for (u in units) {
            for (tok in u.lowercase().split(Regex("[^a-z0-9]+"))) {
                if (tok.length >= 5) {
                    for (f in family) {
                        // Family tokens under 5 chars can never equal a 5-char prefix. Example:
                        // "scaffolding" and "scaffold" share "scaff".
                        if (tok.take(5) == f.take(5)) return true
                    }
                }
            }
        }
        return false
    }

    /** True when at least two distinct family tokens, or at least two units, match. */
    private fun isOldActivity(
        units: List<String>,
        fam: List<String>
    ): Boolean {
        // Count how many units mention at least one family token.
        val seen = mutableSetOf<String>()
        var sentencesWithHit = 0
        for (u in units) {
            val tokens = u.lowercase().split(Regex("[^a-z0-9]+"))
            var unitHit = false
            for (t in fam) {
                // Unlike familyHit, there is no length floor. Family "weld" matches "welding" by
                // prefix.
                if (tokens.any { it == t || it.startsWith(t) }) {
                    seen.add(t)
                    unitHit = true
                }
            }
            if (unitHit) sentencesWithHit++
        }
        // One unit naming two family tokens counts, as do two units naming the same token.
        return seen.size >= 2 || sentencesWithHit >= 2
    }

    /** First table with at least two rows whose first row is a recognised header. */
    private fun jsaTableSpanDocx(tbls: List<Span>): Span? =
        tbls.firstOrNull { t ->
            val r = rowsOf(t.xml)
            // Two rows are needed so the header is followed by at least one data row.
            r.size >= 2 && headerMap(cellsOf(r[0].xml).map { textOf(it.xml).trim() }) != null
        }

    /** True when the template has a word of at least 6 chars that neither occurs in the
     *  AI text nor shares its first 6 chars with any AI word. */
    private fun hasStaleWords(template: String, aiText: String): Boolean {
        val w = (" " + aiText.lowercase() + " ")
        val toks = w.split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }.toSet()
        val cand = template.lowercase().split(Regex("[^a-z0-9]+"))
            .filter { it.length >= 6 }.distinct()
        // A substring anywhere counts, e.g. "scaffold" in "scaffolding". "excavation" is not stale
        // if the AI text has "excavate", since both start with "excava".
        return cand.any { t -> w.contains(t).not() && toks.none { it.startsWith(t.take(6)) } }
    }

    /**
     * Structural rewrite of a .docx JSA: fill the template's existing top-level
     * section headings from the model's matching sections, delete unmatched
     * template sections that still hold old-activity content, append the model
     * sections that matched no heading as new paragraphs, then swap the
     * old-activity subtitle. Tables are kept.
     */
    @Throws(IOException::class)
    private fun structuralDocx(bytes: ByteArray, doc: GenDocument, topic: String, family: ActivityFamily): ByteArray {
        val parts = TemplateReport.unzip(bytes)
        val docXml = parts["word/document.xml"]?.toString(Charsets.UTF_8) ?: return bytes

        // All run text of the document, joined by spaces.
        val textParas = Regex("<w:t[^>]*>([^<]*)</w:t>").findAll(docXml).joinToString(" ") { it.groupValues[1] }
        val staleWords = oldActivityMarkers(textParas, aiTextOf(doc))

        // Nothing left over from the old activity: keep the document as it is.
        if (!hasStaleWords(textParas, aiTextOf(doc))) return bytes

        val dupHit: (String) -> Boolean = { text -> staleWords.any { text.contains(it, ignoreCase = true) } }

        val allParas = tagSpans(docXml, "p")
        val rawTables = tagSpans(docXml, "tbl")
        // A table is top-level only when no other table span strictly contains it, so nested
        // tables stay inside their parent's span.
        val topTables = rawTables.filterIndexed { i, t ->
            !rawTables.filterIndexed { j, _ -> j != i }.any { o -> t.start > o.start && t.end <= o.end }
        }
        // Paragraphs inside top-level tables are left out, so headings and section bodies come
        // only from prose outside tables.
        val bodyParas = allParas.filter { p -> topTables.none { t -> p.start > t.start && p.end <= t.end } } // body excluding nested

        val headings = detectHeadings(bodyParas)
        val edits = mutableListOf<Edit>()
        // FIXED template sections (JSA checklist / fixed-checklist docs): the whole .docx
        // is one table with no prose headings — don't rewrite tables or collapse sections.
        // Just swap the old-activity sentences for the new topic, preserving all prose.
        if (headings.isEmpty()) {
            return rewriteSubtitleOnly(docXml, topic, dupHit, parts)
        }
        val topHeads = headings.filter { it.level == 1 }
        // the one section that is inside a table (the JSA hazard/control table)
        val jsaTable = jsaTableSpanDocx(topTables)

        // model sections already claimed by a template heading
        val used = BooleanArray(doc.sections.size)
        // pass 1: plan, which existing template heading each section maps to
        for ((hi, h) in topHeads.withIndex()) {
            // A section runs from the end of its heading to the next top-level heading, and the
            // last one runs to the end of the XML.
            val secEnd = if (hi + 1 < topHeads.size) topHeads[hi + 1].start else docXml.length
            val isJsaSection = jsaTable != null && jsaTable.start >= h.end && jsaTable.start < secEnd
            val map = mapSection(doc, used, h.title)                   // null => no match
            // mapSection runs before this skip on purpose, so the model section matching the
            // hazard-table heading is still marked used and is not appended again below.
            if (isJsaSection) continue   // keep the template checklist table EMPTY — never write activities into it
            if (map == null) {
                // no model match: delete the section if it still holds old-activity content
                val bound = mutableListOf(h.title)
                bodyParas.filter { it.start >= h.end && it.start < secEnd }.forEach { bound += textOf(it.xml) }
                topTables.filter { it.start >= h.end && it.start < secEnd }.forEach { bound += textOf(it.xml) }
                if (familyHit(bound, family.words)) {
                    edits += Edit(h.start, h.end, "")
                    bodyParas.filter { it.start >= h.end && it.start < secEnd }.forEach { p ->
                        val rep = if (p.xml.contains("<w:sectPr")) rewriteParaText(p.xml, "") else ""
                        edits += Edit(p.start, p.end, rep)
                    }
                    topTables.filter { it.start >= h.end && it.start < secEnd }.forEach { edits += Edit(it.start, it.end, "") }
                }
                continue
            }
            // a section mapped to the Job Safety Analysis heading is left as it is
            if (norm(map.heading).contains("jobsafetyanalysis")) continue
            // fill map (heading untouched), dropping the existing body content
            val modelLines = (map.paragraphs.filter { it.isNotBlank() } +
                    map.bullets.filter { it.isNotBlank() }.map { "• $it" })
            edits += rewriteParaRun(bodyParas.filter { it.start >= h.end && it.start < secEnd }, modelLines)
        }

        // exemplar heading paragraph and exemplar body paragraph (a regular body para, not the heading)
        val styleExemplar = bodyParas.firstOrNull { pStyleOf(it.xml).equals("Heading1", ignoreCase = true) }?.xml
            ?: headings.firstOrNull()?.let { docXml.substring(it.start, it.end) }
        val firstHeadingEnd = headings.firstOrNull()?.end ?: 0
        // The first non-blank paragraph after the first heading is preferred, so new body lines
        // don't take heading styling.
        val bodyExemplar = (bodyParas.firstOrNull { it.start >= firstHeadingEnd && textOf(it.xml).isNotBlank() }
            ?: bodyParas.firstOrNull())?.xml
        // Unmatched model sections are written only when both a heading and a body exemplar exist.
        if (styleExemplar != null && bodyExemplar != null) {
            val sb = StringBuilder()
            doc.sections.forEachIndexed { i, sec ->
                if (!used[i] && !norm(sec.heading).contains("jobsafetyanalysis")) {   // keep Job Safety Analysis empty (no writing)
                    sb.append(rewriteParaText(styleExemplar, sec.heading))
                    (sec.paragraphs.filter { it.isNotBlank() } + sec.bullets.filter { it.isNotBlank() }.map { "• $it" })
                        .forEach { ln -> sb.append(rewriteParaText(bodyExemplar, ln)) }
                }
            }
            if (sb.isNotEmpty()) {
                // append unmatched sections as one contiguous block right before the
                // paragraph holding the final <w:sectPr>, or at the end otherwise.
                val lastWholePara = bodyParas.lastOrNull()
                // A zero-length edit at this paragraph's start puts the new block before it, so
                // sectPr stays last in the body.
                if (lastWholePara != null && lastWholePara.xml.contains("<w:sectPr")) {
                    edits += Edit(lastWholePara.start, lastWholePara.start, sb.toString())
                } else {
                    edits += Edit(docXml.length, docXml.length, sb.toString())
                }
            }
        }

        // The subtitle is rewritten after the structural edits are applied.
        val docXml2 = rewriteSubtitle(applyEdits(docXml, edits), topic, dupHit)
        parts["word/document.xml"] = docXml2.toByteArray(Charsets.UTF_8)
        return rezip(parts)
    }

    /** Finds the first unclaimed model section whose heading matches the keyword group
     *  of a template heading title (purpose/scope, emergency, job safety analysis) and
     *  claims it, so two template headings can't both take the same model section.
     *  Returns null when nothing matches. */
    @Throws(IOException::class)
    private fun mapSection(document: GenDocument, used: BooleanArray, headingTitle: String): GenSection? {
        val t = norm(headingTitle)
        // Branch order matters: a title holding both "scope" and "emergency" maps to
        // introduction/purpose.
        val want = when {
            "purpose" in t || "scope" in t -> listOf("introduction", "purpose")
            "emergency" in t -> listOf("emergency")
            "jobsafetyanalysis" in t || t == "jsa" -> listOf("jobsafetyanalysis")
            else -> emptyList()
        }
        if (want.isEmpty()) return null
        // First unclaimed match in model order wins, and the return inside this inline lambda
        // returns from mapSection itself.
        document.sections.forEachIndexed { i, s ->
            if (!used[i] && want.any { norm(s.heading).contains(it) }) {
                used[i] = true
                return s
            }
        }
        return null
    }

    /** Detect old-activity content left unchanged in a .docx and list the sections that hold it. */
    @Throws(IOException::class)
    private fun topicViolationsDocx(bytes: ByteArray, doc: GenDocument, family: ActivityFamily): List<String> {
        val docXml = TemplateReport.unzip(bytes)["word/document.xml"]?.toString(Charsets.UTF_8) ?: return emptyList()
        val textParas = Regex("<w:t[^>]*>([^<]*)</w:t>").findAll(docXml).joinToString(" ") { it.groupValues[1] }
        val staleWords = oldActivityMarkers(textParas, aiTextOf(doc))
        val allParas = tagSpans(docXml, "p")
        val rawTables = tagSpans(docXml, "tbl")
        val topTables = rawTables.filterIndexed { i, t ->
            !rawTables.filterIndexed { j, _ -> j != i }.any { o -> t.start > o.start && t.end <= o.end }
        }
        val bodyParas = allParas.filter { p -> topTables.none { t -> p.start > t.start && p.end <= t.end } }
        val topHeads = detectHeadings(bodyParas).filter { it.level == 1 }
        val jsaTable = jsaTableSpanDocx(topTables)
        val issues = mutableListOf<String>()
        if (topHeads.isNotEmpty()) {
            topHeads.forEachIndexed { hi, h ->
                if (norm(h.title).contains("jobsafetyanalysis")) return@forEachIndexed
                val secEnd = if (hi + 1 < topHeads.size) topHeads[hi + 1].start else docXml.length
                // The same hazard-table section is skipped here as in structuralDocx, so its
                // template content is never reported.
                if (jsaTable != null && jsaTable.start >= h.end && jsaTable.start < secEnd) return@forEachIndexed
                val bound = mutableListOf(h.title)
                bodyParas.filter { it.start >= h.end && it.start < secEnd }.forEach { bound += textOf(it.xml) }
                topTables.filter { it.start >= h.end && it.start < secEnd }.forEach { bound += textOf(it.xml) }
                if (topicViolates(family, staleWords, bound)) issues += h.title
            }
        } else {
            val jsaIdx = bodyParas.indexOfFirst { norm(textOf(it.xml)).contains("jobsafetyanalysis") }
            // With no headings, the paragraph naming Job Safety Analysis and the one after it are
            // skipped. When none names it, jsaIdx is -1 and nothing is skipped. Only tables
            // starting after the hazard table are checked, or all tables when there is none.
            val free = bodyParas.filterIndexed { i, _ -> i != jsaIdx && (jsaIdx < 0 || i != jsaIdx + 1) }.map { textOf(it.xml) } +
                topTables.filter { jsaTable == null || it.start != jsaTable.start && it.start >= jsaTable.start }.map { textOf(it.xml) }
            if (topicViolates(family, staleWords, free)) issues += "Body (no section headings detected)"
        }
        return issues
    }

    data class Result(
        val bytes: ByteArray,
        val placed: Int,
        val tablePlaced: Boolean,
        val topicViolations: List<String> = emptyList(),
    )

    private data class ActivityFamily(val words: List<String>, val known: Boolean)

    data class Edit(val start: Int, val end: Int, val replacement: String)

    private data class HeaderMap(
        val step: Int,
        val hazard: Int,
        val risk: Int,
        val control: Int,
        val ppe: Int,
        val num: Int,
    )

    private data class Heading(val title: String, val level: Int, val start: Int, val end: Int)

    data class Span(val start: Int, val end: Int, val xml: String)

    // A known family is matched by its own words; otherwise fall back to the old-activity check.
    private fun topicViolates(family: ActivityFamily, oldActivity: List<String>, tokens: List<String>): Boolean =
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
