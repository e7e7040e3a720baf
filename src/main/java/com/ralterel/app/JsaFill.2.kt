package com.ralterel.app

import java.io.IOException

/**
 * Fills a JSA template with the generated content, rewriting the text of the template's
 * paragraphs and table cells in place.
 */
object JsaFill {

    private val T_ELEM = Regex("<w:t[^>]*>[^<]*</w:t>")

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
            val nx = if (i == keep) setTText(s.xml, newText) else setTText(s.xml, "")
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
}
