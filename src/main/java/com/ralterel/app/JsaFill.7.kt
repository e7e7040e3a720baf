package com.ralterel.app

/**
 * JSA (Job Safety Analysis) report-filling support.
 */
object JsaFill {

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

}
