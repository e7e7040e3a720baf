package com.ralterel.app

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** Fills a register template (xlsx) by editing its XML parts as text: the template zip is opened,
 *  cover fields, section sheets and the register sheet are spliced in place, and the parts are
 *  zipped again. Registers with preallocated category rows get one merged row per category;
 *  registers without them get one observation per data row, with photos in their own columns. */
object TemplateReport {
    /**
     * registerFound is false only when the template has no register; photosSkipped counts photos
     * that were not embedded.
     */
    class Outcome(
        val bytes: ByteArray,
        val registerFound: Boolean,
        val usedPreallocated: Boolean,
        val excluded: List<Observation>,
        val photosSkipped: Int,
        val groups: List<Pair<String, List<Observation>>>
    )

    /**
     * row is the absolute 1-based sheet row where the photos are anchored.
     */
    private class Placement(val row: Int, val mainObs: Observation?, val closeObs: Observation?)

    /** Run analysis to learn what a build would leave out. */
    fun exclusions(templateBytes: ByteArray, observations: List<Observation>,
                   mappings: Map<String, String>): List<Observation> {
        val parts = unzip(templateBytes)
        val map = TemplateMapFactory.analyse(parts)
        /**
         * With no register nothing is placed, so every observation counts as left out.
         */
        val reg = map.register ?: return observations       // nothing places anything → everything "left out"
        return computeExclusions(reg, map, observations, mappings)
    }

    private fun computeExclusions(reg: RegisterMap, map: TemplateMap, observations: List<Observation>,
                                  mappings: Map<String, String>): List<Observation> {
        // Preallocated layouts place only observations of a known element — anything
        // else has no row in this register and is OMITTED rather than mis-filed.
        if (reg.hasPreallocated) {
            // Categories whose name has no effective element are dropped, so observations can only
            // match elements that resolve.
            val known = reg.categories.mapNotNull { TemplateMapFactory.effectiveElement(it.name, mappings) }.toSet()
            return observations.filterNot { it.element in known }
        }
        // Flat layouts: one row per observation from firstDataRow; a whole element group that
        // no longer fits in the remaining rows is excluded.
        val capacity = (reg.lastRow - reg.firstDataRow + 1).takeIf { it > 0 } ?: return observations
        val order = groupOrder(map, observations, mappings)
        val placed = HashSet<String>()
        var row = 0
        for (el in order) {
            val count = observations.count { it.element == el }
            if (count == 0) continue
            // Placement is greedy by group. A group that does not fit is skipped, but later
            // smaller groups may still fit. With capacity 5 and groups of 3, 4 and 2, the first
            // and third are placed and the second is excluded.
            if (row + count <= capacity) { placed.add(el); row += count }
        }
        return observations.filterNot { it.element in placed }
    }

    /** Report-preview groups: one labelled list per category (or element), in the order build()
     *  uses. Observations not covered by any group fall to a final "Other Observations" group. */
    fun groupsFor(templateBytes: ByteArray?, observations: List<Observation>,
                  mappings: Map<String, String>): List<Pair<String, List<Observation>>> {
        val result = mutableListOf<Pair<String, List<Observation>>>()
        val covered = HashSet<String>()
        if (templateBytes != null) {
            val map = TemplateMapFactory.analyse(unzip(templateBytes))
            val reg = map.register
            if (reg != null && reg.hasPreallocated) {
                // Preallocated: one group per CATEGORY, exactly the buckets build() fills.
                for (cat in reg.categories) {
                    val el = TemplateMapFactory.effectiveElement(cat.name, mappings) ?: continue
                    addGroup(result, covered, cat.name, observations.filter { it.element == el })
                }
            } else {
                // Flat layouts: one group per element, in group order.
                for (el in groupOrder(map, observations, mappings)) {
                    addGroup(result, covered, el, observations.filter { it.element == el })
                }
            }
        } else {
            // Without a template, group by standard element.
            for (el in Vocab.ELEMENTS) addGroup(result, covered, el, observations.filter { it.element == el })
        }
        // Leftovers are found by id, so they include anything no group covered, such as elements
        // not in Vocab.ELEMENTS when there is no template.
        val leftover = observations.filter { it.id !in covered }
        if (leftover.isNotEmpty()) result.add("Other Observations" to leftover)
        return result
    }

    private fun addGroup(out: MutableList<Pair<String, List<Observation>>>, covered: MutableSet<String>,
                         key: String, grp: List<Observation>) {
        // An observation is never listed twice. If two categories resolve to the same element, the
        // first one takes the observations and the later one adds no group.
        val g = grp.filterNot { it.id in covered }
        if (g.isNotEmpty()) { out.add(key to g); g.forEach { covered.add(it.id) } }
    }

    private fun groupOrder(map: TemplateMap, observations: List<Observation>,
                           mappings: Map<String, String>): List<String> {
        // The list holds distinct elements. Mapped template categories come first, and elements
        // with no observations are added only when they come from template categories.
        val order = mutableListOf<String>()
        // Template categories first (sheet order), then any remaining standard elements, then anything else.
        for (c in map.listCategories) {
            val el = TemplateMapFactory.effectiveElement(c, mappings) ?: continue
            if (el !in order) order.add(el)
        }
        for (el in Vocab.ELEMENTS) if (observations.any { it.element == el } && el !in order) order.add(el)
        for (o in observations) if (o.element !in order) order.add(o.element)
        return order
    }

    fun build(templateBytes: ByteArray, project: Project, observations: List<Observation>,
              reportDate: String, mappings: Map<String, String>,
              photoBytes: (Observation, Boolean) -> ByteArray?): Outcome {
        val parts = unzip(templateBytes)
        // Shared strings are needed to read cell text. If the part is missing, cells that refer to
        // it read as having no text.
        val strings = parts["xl/sharedStrings.xml"]?.let { ReportBuilder.parseSharedStrings(String(it)) } ?: emptyList()
        val map = TemplateMapFactory.analyse(parts)
        val reg = map.register
            ?: return Outcome(templateBytes, false, false, observations, 0, emptyList())

        val excluded = computeExclusions(reg, map, observations, mappings).toMutableList()
        val groups = mutableListOf<Pair<String, List<Observation>>>()
        val placements = mutableListOf<Placement>()    // absolute rows, collected as they're written

        // ---- cover sheet fields --------------------------------------------------
        for (f in map.coverFields) {
            var xml = parts[f.sheetPart]?.let { String(it) } ?: continue
            val value = coverValue(f.field, project)
            // Date fields always take the report date, whatever the project holds. A field with no
            // project value leaves the cell as it is.
            xml = if (f.isDate) ReportBuilder.setNumericCell(xml, f.cellRef, serialText(Dates.excelSerial(reportDate)))
                  else if (value != null) ReportBuilder.setInlineCell(xml, f.cellRef, value) else xml
            parts[f.sheetPart] = xml.toByteArray()
        }

        // ---- section sheets: observation text per element, plain-text answers cleared ----
        for (part in map.sections.map { it.sheetPart }.distinct()) {
            var xml = parts[part]?.let { String(it) } ?: continue
            val rowsByR = SheetXml.parseRows(xml, strings).associateBy { it.r }
            for (s in map.sections.filter { it.sheetPart == part }) {
                val el = TemplateMapFactory.effectiveElement(s.elementName, mappings)
                val elObs = if (el == null) emptyList() else observations.filter { it.element == el }
                val obs = when {
                    elObs.isEmpty() -> ""
                    elObs.size == 1 -> elObs[0].observationText
                    else -> elObs.mapIndexed { i, o -> "${i + 1}) ${o.observationText}" }.joinToString("\n")
                }
                xml = ReportBuilder.setInlineCell(xml, s.obsCellRef, obs)
                for (r in s.questionRows) {
                    val row = rowsByR[r.toInt()] ?: continue
                    val actual = row.cell(s.actualCol) ?: continue
                    // Only literal answers are cleared. Cells holding a formula keep it so it can
                    // recompute.
                    if (actual.formula == null && actual.text != null) xml = ReportBuilder.clearCell(xml, actual.ref)
                }
            }
            // Cached formula results are stripped once per sheet, after all of its sections are
            // written.
            parts[part] = ReportBuilder.stripFormulaCaches(xml).toByteArray()
        }

        // ---- chart caches -----------------------------------------------------------
        // numCache (numeric) AND strCache (category labels) are stripped so Excel
        // recomputes the charts from the new data on open.
        for (cp in parts.keys.filter { it.startsWith("xl/charts/") && it.endsWith(".xml") }) {
            parts[cp] = String(parts.getValue(cp))
                .replace(Regex("<c:numCache>.*?</c:numCache>", RegexOption.DOT_MATCHES_ALL), "")
                .replace(Regex("<c:strCache>.*?</c:strCache>", RegexOption.DOT_MATCHES_ALL), "")
                .toByteArray()
        }

        // ---- register ------------------------------------------------------------
        val regXml = String(parts.getValue(reg.sheetPart))
        val regRows = SheetXml.parseRows(regXml, strings)
        val regByR = regRows.associateBy { it.r }
        val cols = reg.cols
        // Falls back to 9 only when the register has no mapped columns and no category styles at
        // all.
        val maxCol = (cols.values + reg.categories.flatMap { it.colStyles.keys }).maxOrNull() ?: 9
        val rowMap = LinkedHashMap<Int, String>()
        // The map starts with every existing row in its raw form. Rebuilt rows replace their
        // entries by row number, and untouched rows are written back as they were.
        regRows.forEach { rowMap[it.r] = it.raw }

        if (reg.hasPreallocated) {
            // Preallocated rows: merge the category's observations onto its row.
            for (cat in reg.categories) {
                val el = TemplateMapFactory.effectiveElement(cat.name, mappings)
                val grp = if (el == null) emptyList() else observations.filter { it.element == el }
                val slotRow = regByR[cat.row]
                if (grp.isEmpty()) {
                    rowMap[cat.row] = buildRow(cat, slotRow, cat.row, null, null, cols, maxCol)
                } else {
                    groups.add(cat.name to grp)
                    val rep = representative(grp)
                    rowMap[cat.row] = buildRow(cat, slotRow, cat.row, rep, combinedSummary(grp), cols, maxCol)
                    val mainObs = grp.firstOrNull { photoBytes(it, false) != null }
                    val closeObs = grp.firstOrNull { photoBytes(it, true) != null }
                    // Evidence and closeout photos may come from different observations: in each
                    // case, the first one in the group that has such a photo.
                    placements.add(Placement(cat.row, mainObs, closeObs))
                }
            }
        } else {
            // Flat tables: one observation per data row, from the first data row, in group order;
            // each row carries that observation's evidence and closeout photos.
            val dataRows = regRows.filter { it.r >= reg.firstDataRow }.sortedBy { it.r }
            var ri = 0
            for (el in groupOrder(map, observations, mappings)) {
                val grp = observations.filter { it.element == el }
                if (grp.isEmpty()) continue
                val placed = mutableListOf<Observation>()
                // A whole group that no longer fits in the remaining rows is skipped, matching
                // computeExclusions; later smaller groups may still fit.
                if (ri + grp.size > dataRows.size) continue
                for (o in grp) {
                    if (ri >= dataRows.size) break   // out of data rows
                    val row = dataRows[ri]
                    // Style from this row's own cells; if the row carries none, fall back to
                    // the header row's styles.
                    val colStyles = HashMap<Int, Int>()
                    for (c in row.cells) { c.style?.let { colStyles[c.col] = it } }
                    if (colStyles.isEmpty()) {
                        // Header styles are only used when the data row has no styled cells at
                        // all.
                        regByR[reg.headerRow]?.cells?.forEach { c -> c.style?.let { colStyles[c.col] = it } }
                    }
                    rowMap[row.r] = buildRow(null, row, row.r, o, o.observationText, cols, maxCol, colStyles, true)
                    // In flat rows the same observation supplies both photos.
                    placements.add(Placement(row.r, o, o))
                    placed.add(o)
                    ri++
                }
                if (placed.isNotEmpty()) groups.add(el to placed)
            }
        }

        parts[reg.sheetPart] = assembleSheet(regXml, rowMap).toByteArray()

        // ---- photos × rows -------------------------------------------------------
        val photosSkipped = addPhotos(parts, reg, placements, photoBytes)
        // Recalculation is forced after all parts are changed, so formulas and charts whose caches
        // were stripped get recomputed.
        ReportBuilder.forceRecalc(parts)

        return Outcome(zipParts(parts), true, reg.hasPreallocated, excluded, photosSkipped, groups)
    }

    // ---- helpers -----------------------------------------------------------------

    private fun riskRank(risk: String) = when {
        // "High" is checked first, so a value containing both words ranks 3. Matching ignores
        // case.
        risk.contains("High", true) -> 3; risk.contains("Medium", true) -> 2; else -> 1
    }

    // Highest risk wins; on a tie the later observation is taken.
    private fun representative(grp: List<Observation>): Observation =
        grp.fold(grp[0]) { best, o -> if (riskRank(o.risk) >= riskRank(best.risk)) o else best }

    /**
     * For three observations: "1) a\n2) b\n3) c\n(+2 more — see app)".
     */
    private fun combinedSummary(grp: List<Observation>): String =
        if (grp.size == 1) grp[0].observationText
        else grp.mapIndexed { i, o -> "${i + 1}) ${o.observationText}" }.joinToString("\n") +
             "\n(+${grp.size - 1} more — see app)"

    private fun coverValue(field: String, p: Project): String? = when (field) {
        "participants" -> p.participants
        "subsidiary" -> p.subsidiary
        "functionalGroup" -> p.functionalGroup
        "teamMembers" -> p.teamMembers
        "name" -> p.name
        "programNumber" -> p.programNumber
        "contractor" -> p.contractor
        "destinationLocation" -> p.destinationLocation
        "assetName" -> p.assetName
        "leadAssessor" -> p.leadAssessor
        else -> null
    }

    /**
     * Whole serials are written without a decimal point, for example 45000.0 becomes "45000",
     * while 45000.5 stays as it is.
     */
    private fun serialText(serial: Double): String =
        if (serial % 1.0 == 0.0) serial.toLong().toString() else serial.toString()

    // ---- cell / row XML builders ---------------------------------------------------

    private fun inlineCell(ref: String, style: Int?, text: String): String {
        val s = if (style != null) " s=\"$style\"" else ""
        // xml:space="preserve" keeps leading and trailing spaces in the text.
        return "<c r=\"$ref\"$s t=\"inlineStr\"><is><t xml:space=\"preserve\">${ReportBuilder.escape(text)}</t></is></c>"
    }

    private fun emptyCell(ref: String, style: Int?) =
        "<c r=\"$ref\"${if (style != null) " s=\"$style\"" else ""}/>"

    private fun numericCell(ref: String, style: Int?, value: String) =
        "<c r=\"$ref\"${if (style != null) " s=\"$style\"" else ""}><v>$value</v></c>"

    /** Open the row's own tag, renumbered to newRow (tall rows get room for an embedded photo). */
    private fun rowOpen(raw: String?, newRow: Int, tall: Boolean = false): String {
        if (raw == null) return if (tall) "<row r=\"$newRow\" ht=\"${ReportBuilder.ROW_HT}\" customHeight=\"1\">" else "<row r=\"$newRow\">"
        // The tag is only recognised when the raw row starts with it; otherwise a bare row tag
        // with the new number is used.
        val tag = Regex("^<row\\b[^>]*?/?>").find(raw)?.value ?: "<row r=\"$newRow\">"
        // The leading space restricts the replacement to the r attribute itself, not other
        // attributes whose names end in r.
        var fixed = tag.replace(Regex(" r=\"\\d+\""), " r=\"$newRow\"").let {
            // A self-closing <row .../> cannot hold cells below; expand it.
            if (it.endsWith("/>")) it.dropLast(2) + ">" else it
        }
        // Tall rows hold an embedded photo: give the row enough height to show it,
        // unless the template already sets a height.
        if (tall && !fixed.contains("ht=")) {
            // dropLast(1) removes the closing '>' so the height attributes go inside the tag.
            fixed = fixed.dropLast(1) + " ht=\"${ReportBuilder.ROW_HT}\" customHeight=\"1\">"
        }
        return fixed
    }

    /** Renumber only the first cell reference in a kept cell's raw XML; anything after it is
     *  left untouched. */
    private fun renumberCell(raw: String, newRow: Int): String =
        Regex("(<c r=\"[A-Z]+)\\d+").replaceFirst(raw, "$1$newRow")

    private fun fieldCell(field: String, ref: String, style: Int?, obs: Observation, summary: String): String =
        when (field) {
            "item" -> numericCell(ref, style, obs.itemNo.toString())
            "closedDate" -> {
                val cd = obs.closedDate
                if (cd != null) numericCell(ref, style, serialText(Dates.excelSerial(cd))) else emptyCell(ref, style)
            }
            "element" -> inlineCell(ref, style, obs.element)
            "observation" -> inlineCell(ref, style, summary)
            "correctiveAction" -> inlineCell(ref, style, obs.correctiveAction ?: "")
            "responsible" -> inlineCell(ref, style, obs.responsible)
            "status" -> inlineCell(ref, style, obs.status)
            "furtherAction" -> inlineCell(ref, style, obs.furtherAction)
            // Photo cells stay empty; the pictures are anchored over them afterwards by addPhotos.
            "photo" -> emptyCell(ref, style)
            "closeoutPhoto" -> emptyCell(ref, style)
            else -> emptyCell(ref, style)
        }

    /** Build one row's XML. slot == null builds a flat-table row from the observation fields alone. */
    private fun buildRow(slot: CategorySlot?, slotRow: XRow?, rowNum: Int, obs: Observation?,
                         summary: String?, cols: Map<String, Int>, maxCol: Int,
                         stylesOverride: Map<Int, Int>? = null, tall: Boolean = false): String {
        val styles = stylesOverride ?: (slot?.colStyles ?: emptyMap())
        val itemCol = cols["item"]
        val elCol = cols["element"]
        // If two fields share a column, the one that comes later in cols wins.
        val colToField = cols.entries.associate { it.value to it.key }
        val sb = StringBuilder(rowOpen(slotRow?.raw, rowNum, tall))
        for (c in 0..maxCol) {
            val ref = SheetXml.colLetters(c) + rowNum
            val style = styles[c]
            when {
                // The category's own element and item cells are copied from the template and only
                // renumbered, never rebuilt from the observation.
                slot != null && elCol != null && c == elCol -> sb.append(renumberCell(slot.elementCellRaw, rowNum))
                slot != null && itemCol != null && c == itemCol ->
                    sb.append(slot.itemCellRaw?.let { renumberCell(it, rowNum) } ?: emptyCell(ref, style))
                obs != null && c in colToField ->
                    sb.append(fieldCell(colToField[c]!!, ref, style, obs, summary ?: obs.observationText))
                // Columns with neither a style nor a field produce no cell at all.
                c in styles || c in colToField -> sb.append(emptyCell(ref, style)) // preserve empty styled cells
            }
        }
        sb.append("</row>")
        return sb.toString()
    }

    /** Splice the rebuilt <row> list into the sheet's sheetData, keeping ascending row order. */
    private fun assembleSheet(xml: String, rows: Map<Int, String>): String {
        // Rows are sorted by number because new and replaced rows share one map.
        val sorted = rows.entries.sortedBy { it.key }.joinToString("") { it.value }
        return Regex("<sheetData>.*?</sheetData>", RegexOption.DOT_MATCHES_ALL)
            .replace(xml) { "<sheetData>$sorted</sheetData>" }
    }

    // ---- photos appended to the sheet's drawing part ----------------------------------

    /** Returns the count of photos skipped (no Content_Types default, or no drawing part/relationship on the sheet). */
    private fun addPhotos(parts: LinkedHashMap<String, ByteArray>, reg: RegisterMap,
                          placements: List<Placement>,
                          photoBytes: (Observation, Boolean) -> ByteArray?): Int {
        // Photos are counted in skipped as they are queued, so every early return below reports
        // all of them as skipped; only the final return, after they are written, reports 0.
        if (placements.isEmpty()) return 0
        data class Job(val mediaIdx: Int, val col: Int, val row: Int, val name: String)
        val jobs = mutableListOf<Job>()
        val medias = mutableListOf<ByteArray>()
        val photoCol = reg.cols["photo"]
        val closeCol = reg.cols["closeoutPhoto"]
        var skipped = 0
        for (pl in placements) {
            val main = pl.mainObs
            if (photoCol != null && main != null) {
                photoBytes(main, false)?.let { bytes ->
                    skipped++; jobs.add(Job(medias.size, photoCol, pl.row, "Evidence ${main.itemNo}")); medias.add(bytes)
                }
            }
            val close = pl.closeObs
            if (closeCol != null && close != null) {
                photoBytes(close, true)?.let { bytes ->
                    skipped++; jobs.add(Job(medias.size, closeCol, pl.row, "Closeout ${close.itemNo}")); medias.add(bytes)
                }
            }
        }
        if (jobs.isEmpty()) return 0

        // a jpeg image Default must be declared in [Content_Types].xml
        val ct = parts["[Content_Types].xml"]?.let { String(it) } ?: ""
        // The pattern accepts a Default for either jpg or jpeg; the photo parts take that extension.
        val ext = Regex("""<Default[^>]*Extension="(jpe?g)"""").find(ct)?.groupValues?.get(1) ?: return skipped

        // locate the sheet's drawing part via the sheet rels
        val sheetPart = reg.sheetPart
        val dir = sheetPart.substringBeforeLast('/')
        val relPath = "$dir/_rels/${sheetPart.substringAfterLast('/')}.rels"
        val rels = parts[relPath]?.let { String(it) } ?: return skipped
        var foundDrawing: String? = null
        for (m in Regex("""<Relationship[^>]*>""").findAll(rels)) {
            val tag = m.value
            // Only a type ending exactly in /drawing" is taken. If several match, the last one
            // wins, and its target is resolved against the sheet's folder.
            if (tag.contains("/drawing\"")) {
                val target = Regex("""Target="([^"]+)"""").find(tag)?.groupValues?.get(1)
                if (target != null) foundDrawing = SheetXml.resolvePart(dir, target)
            }
        }
        val drawingPart = foundDrawing ?: return skipped
        if (drawingPart !in parts) return skipped
        val drawingDir = drawingPart.substringBeforeLast('/')
        val drawRelPath = "$drawingDir/_rels/${drawingPart.substringAfterLast('/')}.rels"
        val drawRels = parts[drawRelPath]?.let { String(it) } ?: return skipped

        // next free rId and picture id in the drawing rels/xml, at least 100
        val startRid = maxOf((Regex("""Id="rId(\d+)"""").findAll(drawRels)
            .mapNotNull { it.groupValues[1].toIntOrNull() }.maxOrNull() ?: 0) + 1, 100)
        val newRels = buildString {
            for (i in medias.indices) {
                append("<Relationship Id=\"rId${startRid + i}\" ")
                append("Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\" ")
                // The target is relative to the drawing part's own folder, so it resolves to
                // xl/media, where the bytes are written below, only when the drawing sits one
                // folder below xl.
                append("Target=\"../media/so_photo$i.$ext\"/>")
            }
        }
        parts[drawRelPath] = drawRels.replace("</Relationships>", newRels + "</Relationships>").toByteArray()

        val drawingXml = String(parts.getValue(drawingPart))
        var nextPicId = (Regex("""cNvPr id="(\d+)"""").findAll(drawingXml)
            .mapNotNull { it.groupValues[1].toIntOrNull() }.maxOrNull() ?: 0) + 1
        nextPicId = maxOf(nextPicId, 100)
        val anchors = StringBuilder()
        for ((i, job) in jobs.withIndex()) {
            // Job.mediaIdx ties each anchor to the relationship and the so_photo file added for
            // the same bytes. Sheet rows are 1-based and anchor rows 0-based, hence row - 1.
            anchors.append(anchorXml(nextPicId + i, startRid + job.mediaIdx, job.col, job.row - 1, job.name))
        }
        val newDrawing = drawingXml.replace("</xdr:wsDr>", anchors.toString() + "</xdr:wsDr>")
        parts[drawingPart] = newDrawing.toByteArray()

        for (i in medias.indices) parts["xl/media/so_photo$i.$ext"] = medias[i]
        return 0
    }

    /** Drawing anchor for one picture at 0-based col/row0, offset by colOff/rowOff EMU,
     *  with a fixed size of 1690000×1420000 EMU. */
    internal fun anchorXml(id: Int, rel: Int, col: Int, row0: Int, name: String,
                          rowOff: Long = 9525, colOff: Long = 9525): String =
        "<xdr:oneCellAnchor><xdr:from><xdr:col>$col</xdr:col><xdr:colOff>$colOff</xdr:colOff>" +
        "<xdr:row>$row0</xdr:row><xdr:rowOff>$rowOff</xdr:rowOff></xdr:from>" +
        "<xdr:ext cx=\"${ReportBuilder.IMG_CX}\" cy=\"${ReportBuilder.IMG_CY}\"/>" +
        "<xdr:pic><xdr:nvPicPr><xdr:cNvPr id=\"$id\" name=\"$name\"/><xdr:cNvPicPr><a:picLocks noChangeAspect=\"1\"/></xdr:cNvPicPr></xdr:nvPicPr>" +
        "<xdr:blipFill><a:blip xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" r:embed=\"rId$rel\"/><a:stretch><a:fillRect/></a:stretch></xdr:blipFill>" +
        "<xdr:spPr><a:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"${ReportBuilder.IMG_CX}\" cy=\"${ReportBuilder.IMG_CY}\"/></a:xfrm><a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom></xdr:spPr></xdr:pic><xdr:clientData/></xdr:oneCellAnchor>"

    // ---- zip ----------------------------------------------------------------------

    fun unzip(bytes: ByteArray): LinkedHashMap<String, ByteArray> {
        val parts = LinkedHashMap<String, ByteArray>()
        ZipInputStream(bytes.inputStream()).use { zin ->
            var e = zin.nextEntry
            while (e != null) {
                // Directory entries are dropped. If two entries share a name, the later one wins.
                // The map keeps entry order for rezipping.
                if (!e.isDirectory) parts[e.name] = zin.readBytes()
                e = zin.nextEntry
            }
        }
        return parts
    }

    private fun zipParts(parts: Map<String, ByteArray>): ByteArray {
        val baos = ByteArrayOutputStream()
        ZipOutputStream(baos).use { zout ->
            fun put(name: String, bytes: ByteArray) {
                zout.putNextEntry(ZipEntry(name)); zout.write(bytes); zout.closeEntry()
            }
            // The content types part is written first and then skipped in the loop, so it appears
            // exactly once. All other parts keep their original order.
            parts["[Content_Types].xml"]?.let { put("[Content_Types].xml", it) }
            for ((name, bytes) in parts) if (name != "[Content_Types].xml") put(name, bytes)
        }
        return baos.toByteArray()
    }
}
