package com.ralterel.app

object JsaFill {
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
        val rowTexts = rows.map { row -> cellRegex.findAll(row.value).map { structuralXlsxCellText(shared, it.value) }.toList() }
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
        val shifted = candidate.substring(0, start) + tail
        // The dimension is clamped to at least 1. For example, A1:F40 with 3 rows deleted becomes
        // A1:F37.
        return shifted.replace(Regex("<dimension ref=\"([A-Z]+\\d+):([A-Z]+)(\\d+)\"/>")) { m ->
            m.groupValues[3].toIntOrNull()?.let { "<dimension ref=\"${m.groupValues[1]}:${m.groupValues[2]}${maxOf(1, it - delta)}\"/>" } ?: m.value
        }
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
        val rowTexts = rowRegex.findAll(xml).map { row -> cellRegex.findAll(row.value).map { xlsxFamilyCellText(shared, it.value) }.toList() }.toList()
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
    internal fun xlsxFamilyCellText(shared: ArrayList<String>, cell: String): String = when (Regex("""t="([a-zA-Z]+)"""").find(cell.substringBefore(">"))?.groupValues?.get(1).orEmpty()) {
        "s" -> Regex("""<v>(\d+)</v>""").find(cell)?.groupValues?.get(1)?.toIntOrNull()?.let(shared::getOrNull).orEmpty()
        "str" -> Regex("""<v>([^<]*)</v>""").find(cell)?.groupValues?.get(1).orEmpty()
        "inlineStr" -> Regex("""<t[^>]*>([^<]*)</t>""").find(cell)?.groupValues?.get(1).orEmpty()
        else -> ""
    }

    private fun activityFamilyXlsx(bytes: ByteArray, doc: GenDocument): ActivityFamily {
        val (already, purpose) = xlsxFamilySources(bytes)
        return activityFamily(listOf(already, purpose), aiTextOf(doc))
    }
}
