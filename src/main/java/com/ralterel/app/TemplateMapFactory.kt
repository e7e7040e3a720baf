package com.ralterel.app

/**
 * Analyses a parsed .xlsx (ZIP of OOXML parts) and works out where each
 * field belongs in THIS file, by the header names, not the cell addresses.
 *
 * Nothing here hardcodes a cell address or a column letter.
 */
object TemplateMapFactory {

    // --- register header field slugs ------------------------------------
    const val F_ELEMENT = "element"
    const val F_OBS = "observation"
    const val F_PHOTO = "photo"
    const val F_CLOSEPHOTO = "closeoutPhoto"
    const val F_STATUS = "status"
    const val F_RESPONSIBLE = "responsible"
    const val F_CORRECTIVE = "correctiveAction"
    const val F_FURTHER = "furtherAction"
    const val F_CLOSEDDATE = "closedDate"
    const val F_ITEM = "item"

    /** Map one header-cell's text to a known field slug, or null if it is not
     *  a field we act on. Matching is substring- and keyword-based. */
    private fun headerField(text: String): String? {
        val t = CategoryMatch.normaliseText(text)
        if (t.isEmpty()) return null
        // The order of these checks decides overlaps. For example, "further corrective action"
        // becomes furtherAction, and "responsible for corrective action" becomes responsible.
        return when {
            // order matters: the more specific forms are checked first so a
            // broad term doesn't swallow them
            "close" in t && "photo" in t -> F_CLOSEPHOTO
            ("closed" in t && "date" in t) || ("close out" in t && "date" in t) -> F_CLOSEDDATE
            "element" in t || t == "category" || "category" in t -> F_ELEMENT
            "observation" in t || "summary" in t -> F_OBS
            "photo" in t || "evidence" in t || "image" in t -> F_PHOTO
            "further" in t -> F_FURTHER
            "responsible" in t -> F_RESPONSIBLE
            "corrective" in t -> F_CORRECTIVE
            "status" in t -> F_STATUS
            // the item-number column, labelled however the file labels it
            t == "item" || t.startsWith("item ") || "serial" in t || t == "no" || t == "s no" -> F_ITEM
            else -> null
        }
    }

    /**
     * @param parts every ZIP member as name → raw bytes.
     */
    fun analyse(parts: Map<String, ByteArray>): TemplateMap {
        // --- shared strings (the cell text table) -----------------------
        val shared = parts["xl/sharedStrings.xml"]?.let {
            ReportBuilder.parseSharedStrings(String(it, Charsets.UTF_8))
        } ?: emptyList()
        // A missing workbook or relationships part gives an empty string. No sheets are then
        // found, and the map comes back with empty lists and no register.
        val wbXml = parts["xl/workbook.xml"]?.toString(Charsets.UTF_8) ?: ""
        val wbRels = parts["xl/_rels/workbook.xml.rels"]?.toString(Charsets.UTF_8) ?: ""

        // --- workbook → sheets (name, order, part path) -----------------
        val relTarget = mutableMapOf<String, String>()
        for (m in Regex("""<Relationship[^>]*>""").findAll(wbRels)) {
            val x = m.value
            val id = Regex("""Id="([^"]+)"""").find(x)?.groupValues?.get(1) ?: continue
            val tgt = Regex("""Target="([^"]+)"""").find(x)?.groupValues?.get(1) ?: continue
            relTarget[id] = tgt
        }
        data class SheetRef(val name: String, val part: String, val index: Int)
        val sheets = mutableListOf<SheetRef>()
        for (m in Regex("""<sheet\b[^>]*>""").findAll(wbXml)) {
            val x = m.value
            val name = Regex("""name="([^"]+)"""").find(x)?.groupValues?.get(1)
                ?.let { SheetXml.unescape(it) } ?: continue
            val rid = Regex("""r:id="([^"]+)"""").find(x)?.groupValues?.get(1) ?: continue
            val tgt = relTarget[rid] ?: continue
            /**
             * The index is the position among sheets whose relationship resolved, so skipped
             * entries shift it.
             */
            sheets += SheetRef(name, SheetXml.resolvePart("xl", tgt), sheets.size)
        }

        // --- parse every sheet's rows + merges once ---------------------
        val rowsBySheet = HashMap<String, List<XRow>>()
        val mergesBySheet = HashMap<String, Map<String, IntArray>>()
        for (s in sheets) {
            // A sheet whose part is missing from the ZIP gets no entry. The register, section and
            // cover loops then skip it.
            val xml = parts[s.part]?.toString(Charsets.UTF_8) ?: continue
            rowsBySheet[s.part] = SheetXml.parseRows(xml, shared)
            mergesBySheet[s.part] = SheetXml.parseMerges(xml)
        }

        // --- the register: a header row carrying element + observation
        //     and a photo or status column; the richest header block
        //     across all sheets wins. -----------------------------------
        var register: RegisterMap? = null
        var bestScore = -1
        for (s in sheets) {
            val rows = rowsBySheet[s.part] ?: continue
            for (r in rows) {
                // Scanning of this sheet stops at the first row numbered above 40, so a header
                // block lower down is never considered.
                if (r.r > 40) break // header rows are only looked for near the top
                val fmap = LinkedHashMap<String, Int>()
                for (c in r.cells) {
                    val text = c.text ?: continue
                    val f = headerField(text) ?: continue
                    // When two header cells map to the same slug, the first one in cell order
                    // keeps the column.
                    if (f !in fmap) fmap[f] = c.col
                }
                if (F_ELEMENT !in fmap || F_OBS !in fmap) continue
                if (F_PHOTO !in fmap && F_CLOSEPHOTO !in fmap && F_STATUS !in fmap) continue
                // A candidate must carry strictly more fields than the best so far, so on a tie
                // the earlier sheet or earlier row is kept.
                if (fmap.size <= bestScore) continue
                bestScore = fmap.size

                // observation rows: from headerRow+1 while the element cell
                // has text; copy the styles and the raw item/element cells
                // off each.
                val categories = mutableListOf<CategorySlot>()
                val elemCol = fmap.getValue(F_ELEMENT)
                val byRow = rows.associateBy { it.r }
                // The block ends at the first row that is absent, lacks an element cell, or has
                // blank element text. A gap row therefore cuts it short even if more findings
                // follow.
                var rr = r.r + 1
                while (true) {
                    val rowX = byRow[rr] ?: break
                    val ec = rowX.cell(elemCol) ?: break
                    val t = ec.text?.trim() ?: break
                    if (t.isEmpty()) break
                    val stylesByCol = HashMap<Int, Int>()
                    for (c in rowX.cells) c.style?.let { stylesByCol[c.col] = it }
                    categories += CategorySlot(
                        t, rr,
                        rowX.cell(fmap[F_ITEM] ?: -1)?.raw,
                        ec.raw,
                        stylesByCol,
                    )
                    rr++
                }
                // This is the last parsed row of the whole sheet, not the last category row.
                val lastRow = rows.maxOfOrNull { it.r } ?: r.r
                register = RegisterMap(
                    s.part, s.name, s.index,
                    r.r, fmap, categories,
                    r.r + 1, lastRow,
                    categories.isNotEmpty(),
                )
            }
        }

        // --- scoring-sheet sections (cross-sheet: Possible/Actual score
        //     landmarks) -------------------------------------------------
        val sectionMaps = analyseSections(sheets.map { it.name to it.part },
            rowsBySheet, mergesBySheet,
            register?.categories?.map { it.name } ?: emptyList())

        // --- cover project info -----------------------------------------
        val coverFields = analyseCover(sheets.map { it.name to it.part }, rowsBySheet, mergesBySheet)

        // --- the business-unit picker list (an unlabelled column block) --
        var buList: List<String> = emptyList()
        run {
            val vocabSet = Vocab.ELEMENTS.map { CategoryMatch.normaliseText(it) }.toSet()
            for (s in sheets) {
                val rows = rowsBySheet[s.part] ?: continue
                // the first column holding at least 3 texts that match
                // Vocab elements; its matching texts form the list
                val colTexts = HashMap<Int, MutableList<String>>()
                for (r in rows) for (c in r.cells) {
                    val t = c.text?.trim() ?: continue
                    if (t.isEmpty()) continue
                    colTexts.getOrPut(c.col) { mutableListOf() }.add(t)
                }
                for ((_, vals) in colTexts) {
                    // Both sides are normalised, so case and spacing differences still count as
                    // hits.
                    val hits = vals.count { CategoryMatch.normaliseText(it) in vocabSet }
                    if (hits >= 3) {
                        // Only matching texts are kept, in row order and with duplicates, so
                        // header or stray cells in that column are dropped.
                        buList = vals.filter { CategoryMatch.normaliseText(it) in vocabSet }
                        break
                    }
                }
                // The first sheet, in workbook order, that yields a list wins.
                if (buList.isNotEmpty()) break
            }
        }

        val sheetInfos = sheets.map { SheetInfo(it.name, it.part, it.index) }
        return TemplateMap(sheetInfos, coverFields, register, buList, sectionMaps)
    }

    // --- per-section discovery ------------------------------------------

    private fun analyseSections(
        sheets: List<Pair<String, String>>,           // name → part, ordered
        parsed: Map<String, List<XRow>>,
        merges: Map<String, Map<String, IntArray>>,
        registerCategories: List<String>,
    ): List<SectionMap> {
        // Register categories are included so that sections named with this file's own category
        // wording are still recognised.
        val allCats = (Vocab.ELEMENTS + registerCategories).map { CategoryMatch.normaliseText(it) }.toSet()
        val out = mutableListOf<SectionMap>()
        for ((_, part) in sheets) {
            val rows = parsed[part] ?: continue
            val byRow = rows.associateBy { it.r }
            val rowMerges = merges[part] ?: emptyMap()

            // the "Possible score" / "Actual score" landmark rows, and the
            // columns they anchor, found per row
            data class ScoreLoc(val row: Int, val possCol: Int, val actCol: Int)
            val scoreLocs = HashMap<Int, ScoreLoc>()
            for (r in rows) {
                var possCol = -1
                var actCol = -1
                for (c in r.cells) {
                    // Both labels must sit on the same row. If a label repeats within a row, the
                    // later cell's column is used.
                    when (CategoryMatch.normaliseText(c.text ?: "")) {
                        "possible score" -> possCol = c.col
                        "actual score" -> actCol = c.col
                    }
                }
                if (possCol >= 0 && actCol >= 0) {
                    scoreLocs[r.r] = ScoreLoc(r.r, possCol, actCol)
                }
            }
            if (scoreLocs.isEmpty()) continue
            // Landmarks are ordered by row so each block can be bounded by the next landmark.
            val locs = scoreLocs.values.sortedBy { it.row }
            for (si in locs.indices) {
                val loc = locs[si]
                val row = byRow[loc.row] ?: continue

                // category name: a text cell in this "Possible score" row
                // (other than the score cells) matching a vocab/register
                // name; fall back to the longest text cell left of possCol.
                val leftCells = row.cells.filter {
                    it.col != loc.possCol && it.col != loc.actCol && !it.text.isNullOrBlank()
                }
                // The non-null assertion holds because leftCells keeps only non-blank text.
                val catCell = leftCells.firstOrNull { CategoryMatch.normaliseText(it.text!!) in allCats }
                    ?: leftCells.filter { it.col < loc.possCol }.maxByOrNull { it.text!!.length }
                    ?: continue
                val category = catCell.text!!.trim()

                // block extent: until the next landmark's row, at most
                // 300 rows below; stops at the observation row
                val nextRow = locs.getOrNull(si + 1)?.row ?: Int.MAX_VALUE
                val extras = mutableListOf<Int>()
                var obsRow = -1
                run {
                    var rr = loc.row + 1
                    // For example, a landmark at row 10 with the next at row 25 scans rows 11 to
                    // 24. With no next landmark, it scans rows 11 to 310.
                    while (rr < nextRow && rr <= loc.row + 300) {
                        val cand = byRow[rr]
                        if (cand != null) {
                            val first = cand.cells.filter { !it.text.isNullOrBlank() }.minByOrNull { it.col }
                            val ft = CategoryMatch.normaliseText(first?.text ?: "")
                            if (ft.startsWith("observation")) {
                                obsRow = rr
                                break
                            }
                            // A row with no text cells does not start with "compliance", so it is
                            // also recorded as an extra.
                            if (!ft.startsWith("compliance")) extras += rr
                        }
                        rr++
                    }
                }
                // A landmark with no observation row in range produces no section.
                if (obsRow < 0) continue
                // observation cell: the first cell right of the observation
                // label (or the label's merge), else the column after it.
                val rowObj = byRow[obsRow] ?: continue
                val leftCell = rowObj.cells.filter { !it.text.isNullOrBlank() }.minByOrNull { it.col } ?: continue
                // Element 2 of a merge is its end column. The search therefore starts past a
                // merged label's covered cells, not just past its first cell.
                val startCol = rowMerges[leftCell.ref]?.get(2) ?: leftCell.col
                // This is the nearest existing cell to the right, even if it holds no text.
                val afterLabel = rowObj.cells.filter { it.col > startCol }.minByOrNull { it.col }
                // When no cell exists to the right, a reference is built for the next column on
                // the observation row.
                val observationRef = afterLabel?.ref ?: (SheetXml.colLetters(startCol + 1) + obsRow)

                out += SectionMap(
                    category, part,
                    loc.row, obsRow,
                    observationRef, loc.actCol,
                    extras,
                )
            }
        }
        return out
    }

    // --- cover analysis -------------------------------------------------

    /** Normalise a cover-page LABEL to a field slug, or null. */
    internal fun analyseCoverLabelField(text: String): String? {
        // Trailing colons and runs of whitespace are removed, so "Project  Name :" matches
        // "project name".
        val t = text.trim().lowercase()
            .trimEnd(':')
            .trim()
            .replace(Regex("""\s+"""), " ")
        return when {
            "program number" in t || "programme number" in t ||
                "program no" in t || "project number" in t -> "programNumber"
            "project name" in t -> "name"
            "asset" in t -> "assetName"
            "subsidiary" in t -> "subsidiary"
            "lead assessor" in t || "lead auditor" in t -> "leadAssessor"
            "team member" in t -> "teamMembers"
            "participant" in t -> "participants"
            "contractor" in t -> "contractor"
            "functional group" in t -> "functionalGroup"
            "destination" in t -> "destinationLocation"
            "audit date" in t || "assessment date" in t || t == "date" -> "auditDate"
            else -> null
        }
    }

    private data class SheetLabel(val field: String, val part: String, val sheetName: String, val cell: XCell)

    private fun analyseCover(
        sheets: List<Pair<String, String>>,
        parsed: Map<String, List<XRow>>,
        merges: Map<String, Map<String, IntArray>>,
    ): List<CoverField> {
        // find every labelled cell; first occurrence wins per field, in sheet
        // order.
        val labels = LinkedHashMap<String, SheetLabel>()
        for ((name, part) in sheets) {
            val rows = parsed[part] ?: continue
            for (r in rows) for (c in r.cells) {
                // Sheets, then rows, then cells are visited in order, so the earliest label wins
                // per field.
                val field = analyseCoverLabelField(c.text ?: continue) ?: continue
                if (field !in labels) labels[field] = SheetLabel(field, part, name, c)
            }
        }

        val out = mutableListOf<CoverField>()
        for ((field, lab) in labels) {
            val labelMerges = merges[lab.part] ?: emptyMap()
            // A merged label's end column is used, so cells hidden under the merge are not picked
            // as the value.
            val labelEnd = labelMerges[lab.cell.ref]?.get(2) ?: lab.cell.col
            val rows = parsed[lab.part] ?: continue

            // rule A: first CELL to the right of the label on the same row
            val rightCell = rows.firstOrNull { it.r == lab.cell.row }
                ?.cells?.filter { it.col > labelEnd }?.minByOrNull { it.col }
            if (rightCell != null) {
                // Only auditDate is flagged true in the last argument.
                out += CoverField(field, lab.part, rightCell.ref, field == "auditDate")
                continue
            }

            // rule B (scorecard sheet only): a merge starting on the row
            // directly below — the last one for destination, the first for
            // functional group.
            if (lab.sheetName.contains("scorecard", ignoreCase = true) &&
                (field == "destinationLocation" || field == "functionalGroup")
            ) {
                val targetRow = lab.cell.row + 1
                val below = labelMerges.entries
                    .filter { it.value[1] == targetRow }   // merge start row
                    .sortedBy { it.value[0] }               // ascending startCol
                // Merges are sorted by start column: destination takes the rightmost, functional
                // group the leftmost.
                val second = if (field == "destinationLocation") below.lastOrNull()
                else below.firstOrNull()  // functionalGroup = earlier of the two
                if (second != null) {
                    out += CoverField(field, lab.part, second.key, false)
                }
            }
            // else: dropped — no plausible target on this sheet
        }
        return out
    }

    // --- the explicit-mapping contract ----------------------------------

    /**
     * The effective element for ONE audit-finding category:
     *
     * • an EXPLICIT MAPPING for the category wins (a category mapped to an
     *   empty string is OUT and yields null);
     * • else a category already used as an ELEMENT name passes through;
     * • else the category is auto-matched.
     */
    fun effectiveElement(
        formatCategory: String,
        mappings: Map<String, String>,
    ): String? {
        // EXPLICIT mapping wins; an empty string means deliberately OUT.
        if (formatCategory in mappings) {
            // A present key with an empty value yields null. This excludes the category instead of
            // falling through to auto-matching.
            val mapped = mappings[formatCategory].orEmpty()
            return mapped.ifEmpty { null }
        }
        // identical to a known element → used verbatim.
        if (formatCategory in Vocab.ELEMENTS) return formatCategory
        return CategoryMatch.autoMatch(formatCategory)
    }
}
