package com.ralterel.app

import java.io.IOException

/**
 * In-place JSA (.xlsx) autofill: edits the activity rows' narrative cells
 * (step / hazard / risk / control / PPE) of the company template.
 */
object JsaFill {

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
        val rowRe = Regex("""<row[^>]*>.*?</row>""", RegexOption.DOT_MATCHES_ALL)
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
            val (start, end) = structuralFirstViolation(rowRe, family, cellRe, shared, doc, out) ?: break
            out = structuralDeleteSpan(rowRe, out, start, end)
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
}
