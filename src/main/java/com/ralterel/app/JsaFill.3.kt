package com.ralterel.app

object JsaFill {

    private fun fillXlsxImpl(
        template: ByteArray, fields: List<Pair<String, String>>,
        table: GenTable?, doc: GenDocument?, activity: String
    ): Result {
        val topic = if (doc != null) topicPhrase(activity, doc.title) else ""
        val labeled = AttachFill.fillXlsx(template, jsaPairs(fields, topic))
        if (table == null || table.rows.isEmpty()) return Result(labeled.bytes, labeled.placed, structuralOk = false)
        val map = aiColumnMap(table) ?: return Result(labeled.bytes, labeled.placed, structuralOk = false)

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

            val rowRegex = Regex("<row[^>]*>.*?</row>", RegexOption.DOT_MATCHES_ALL)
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
            val lastRow = maxOf(rowNums.maxOrNull() ?: 0, rowNums[h] + table.rows.size)
            var newSheet = sheetXml.substring(0, cutFrom) + newRows.toString() + sheetXml.substring(cutTo)
            // update the <dimension ref="A1:X31">
            newSheet = Regex("<dimension ref=\"[^\"]*\"/>").replace(newSheet,
                "<dimension ref=\"A1:${numToCol(maxCol + 1)}$lastRow\"/>")
            parts[sheetName] = newSheet.toByteArray(Charsets.UTF_8)
            done = true
        }

        var bytes = rezip(parts)
        // The labelled fill is still returned when no sheet had a task block, but it is marked as
        // structurally failed.
        if (!done) return Result(bytes, labeled.placed, structuralOk = false)
        if (doc != null && topic.isNotBlank()) {
            val family = activityFamilyXlsx(bytes, doc)
            bytes = structuralXlsx(bytes, doc, topic, family)
            val violations = topicViolationsXlsx(bytes, doc, family)
            if (violations.isNotEmpty()) return Result(bytes, labeled.placed, structuralOk = false,
                violations = violations)
        }
        return Result(bytes, labeled.placed, structuralOk = true)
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
}
