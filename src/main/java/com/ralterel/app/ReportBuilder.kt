package com.ralterel.app

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Fills the observation-log workbook template: writes one row per observation
 * (with its photos) on the observations sheet, fills the Risk Scorecard header
 * and report date, and makes the workbook recalculate on open.
 *
 * Returns the finished workbook as raw bytes.
 */
object ReportBuilder {

    /* Part paths within the template. */
    private const val CONTENT_TYPES = "[Content_Types].xml"
    private const val WORKBOOK = "xl/workbook.xml"
    private const val WORKBOOK_RELS = "xl/_rels/workbook.xml.rels"
    private const val CALC_CHAIN = "xl/calcChain.xml"
    private const val SHEET_SCORECARD = "xl/worksheets/sheet3.xml"
    private const val SHEET_OBS = "xl/worksheets/sheet4.xml"
    private const val DRAWING_OBS = "xl/drawings/drawing4.xml"
    private const val DRAWING_OBS_RELS = "xl/drawings/_rels/drawing4.xml.rels"

    /** Row height of the observation rows. */
    const val ROW_HT = "120"
    /** Photo anchor size in EMU. */
    const val IMG_CX = 1690000L
    /**
     * 1420000 EMU is about 112 pt at 12700 EMU per point. Adding the 9525 EMU (0.75 pt) row
     * offset, the picture still fits the 120 pt ROW_HT.
     */
    const val IMG_CY = 1420000L

    fun build(
        template: ByteArray,
        project: Project,
        observations: List<Observation>,
        reportDate: String,
        photoBytes: (Observation, Boolean) -> ByteArray?,
    ): ByteArray {
        // A LinkedHashMap keeps template entry order on rewrite; media parts added later go to the
        // end. Directory entries are not stored.
        val parts = LinkedHashMap<String, ByteArray>()
        ZipInputStream(template.inputStream()).use { zin ->
            var e = zin.nextEntry
            while (e != null) {
                if (!e.isDirectory) parts[e.name] = zin.readBytes()
                e = zin.nextEntry
            }
        }

        // Media plan: slot N of a drawing <-> /xl/media/so_photoN.jpeg.
        val media = ArrayList<String>()         // media file names, in slot order
        val mediaBytes = ArrayList<ByteArray>() // parallel bytes
        // A key is present only when photoBytes returned bytes, so photo-less observations get no
        // anchor.
        val anchorOf = HashMap<String, Int>()   // "obsId:main|close" -> slot
        observations.forEach { o ->
            photoBytes(o, false)?.let { b ->
                anchorOf["${o.id}:main"] = media.size
                // The file number equals the slot, counted across all observations: per
                // observation, main comes before close-up. Example: two observations with both
                // photos use so_photo0..so_photo3.
                media += "xl/media/so_photo${media.size}.jpeg"
                mediaBytes += b
            }
            photoBytes(o, true)?.let { b ->
                anchorOf["${o.id}:close"] = media.size
                media += "xl/media/so_photo${media.size}.jpeg"
                mediaBytes += b
            }
        }

        // Observations sheet: header rows kept verbatim, one data row per observation.
        parts[SHEET_OBS] = rewriteObsSheet(parts.getValue(SHEET_OBS).toString(Charsets.UTF_8), observations)
            .toByteArray(Charsets.UTF_8)
        // Photos: one anchor per photo in the sheet's drawing, one image relationship
        // per media file (rId100 + slot), and the media files themselves.
        parts[DRAWING_OBS] = extendDrawing(parts.getValue(DRAWING_OBS).toString(Charsets.UTF_8), observations, anchorOf)
            .toByteArray(Charsets.UTF_8)
        parts[DRAWING_OBS_RELS] = extendDrawingRels(parts.getValue(DRAWING_OBS_RELS).toString(Charsets.UTF_8), media)
            .toByteArray(Charsets.UTF_8)
        media.forEachIndexed { i, name -> parts[name] = mediaBytes[i] }

        // A template without shared strings yields an empty list, so "s" cells are never treated
        // as numeric.
        val shared = parts["xl/sharedStrings.xml"]?.let { parseSharedStrings(it.toString(Charsets.UTF_8)) }
            ?: emptyList()

        // Scorecard: header cells + date serial (inline strings).
        parts[SHEET_SCORECARD] = fillScorecard(parts.getValue(SHEET_SCORECARD).toString(Charsets.UTF_8), project, reportDate, shared)
            .toByteArray(Charsets.UTF_8)
        parts[SHEET_SCORECARD] = stripFormulaCaches(parts.getValue(SHEET_SCORECARD).toString(Charsets.UTF_8))
            .toByteArray(Charsets.UTF_8)

        // Strip the chart's cached series values.
        parts["xl/charts/chart1.xml"]?.let { chart ->
            parts["xl/charts/chart1.xml"] = chart.toString(Charsets.UTF_8)
                .replace(Regex("<c:numCache>.*?</c:numCache>", RegexOption.DOT_MATCHES_ALL), "")
                .replace(Regex("<c:strCache>.*?</c:strCache>", RegexOption.DOT_MATCHES_ALL), "")
                .toByteArray(Charsets.UTF_8)
        }

        // Runs last so that calcChain and calcPr reflect the final sheets.
        forceRecalc(parts)

        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zo ->
            // [Content_Types].xml first (OPC convention).
            fun put(name: String, data: ByteArray) {
                zo.putNextEntry(ZipEntry(name)); zo.write(data); zo.closeEntry()
            }
            // getValue throws if the template lacks this part. The same holds for the fixed sheet,
            // drawing and workbook paths.
            put(CONTENT_TYPES, parts.getValue(CONTENT_TYPES))
            parts.forEach { (name, data) -> if (name != CONTENT_TYPES) put(name, data) }
        }
        return out.toByteArray()
    }

    /**
     * Make the edited workbook recalculate on open: drop calcChain.xml together
     * with its content-type override and workbook relationship, and set
     * fullCalcOnLoad in the workbook's calcPr.
     */
    internal fun forceRecalc(parts: MutableMap<String, ByteArray>) {
        // 1. Remove calcChain.xml entirely.
        parts.remove(CALC_CHAIN)
        // Its Override and the workbook relationship are removed too, so no reference is left to
        // the deleted part.
        parts[CONTENT_TYPES] = parts.getValue(CONTENT_TYPES).toString(Charsets.UTF_8)
            .replace(Regex("<Override[^>]*calcChain[^>]*/>"), "")
            .toByteArray(Charsets.UTF_8)
        parts[WORKBOOK_RELS] = parts.getValue(WORKBOOK_RELS).toString(Charsets.UTF_8)
            .replace(Regex("<Relationship[^>]*relationships/calcChain[^>]*/>"), "")
            .toByteArray(Charsets.UTF_8)
        // 2. Recalculate everything on open.
        parts[WORKBOOK] = parts.getValue(WORKBOOK).toString(Charsets.UTF_8).let { wb ->
            if (wb.contains("<calcPr")) wb.replace(
                Regex("<calcPr[^>]*/>"),
                "<calcPr fullCalcOnLoad=\"1\"/>",
            )
            else wb.replace("</workbook>", "<calcPr fullCalcOnLoad=\"1\"/></workbook>")
        }.toByteArray(Charsets.UTF_8)
    }

    /**
     * Rewrites the observations sheet: the header rows above row 6 are kept and
     * observation N (0-based) is written to row N + 6.
     */
    internal fun rewriteObsSheet(xml: String, observations: List<Observation>): String {
        // Only rows numbered below 6 survive. Every template row from 6 on is replaced by the
        // generated body.
        val rows = Regex("<row r=\"(\\d+)\"[^>]*?(?:/>|>.*?</row>)", RegexOption.DOT_MATCHES_ALL)
        val headRows = rows.findAll(xml)
            .filter { it.groupValues[1].toInt() < 6 }
            .map { it.value }
            .joinToString("")
        val body = buildString {
            observations.forEachIndexed { i, o ->
                val r = i + 6
                // The x14ac prefix here must already be declared on the template's worksheet root,
                // or the sheet XML is not well-formed.
                append("<row r=\"$r\" spans=\"1:10\" s=\"18\" customFormat=\"1\" ht=\"$ROW_HT\" customHeight=\"1\" x14ac:dyDescent=\"0.3\">")
                append("<c r=\"A$r\" s=\"21\"><v>${o.itemNo}</v></c>")
                append(inline("B$r", 90, o.element))
                append(inline("C$r", 29, o.observationText))
                append("<c r=\"D$r\" s=\"26\"/>")                        // evidence photo column
                append(inline("E$r", 26, o.furtherAction))
                append(inline("F$r", 26, o.responsible))
                // A missing corrective action is written as an empty inline string, keeping the
                // cell's style.
                append(inline("G$r", 29, o.correctiveAction ?: ""))
                append("<c r=\"H$r\" s=\"26\"/>")                        // close-out photo column
                append(inline("I$r", 81, o.status))
                val closed = o.closedDate
                // Without a closed date, J keeps only its style, with no value.
                if (closed != null) append("<c r=\"J$r\" s=\"78\"><v>${Dates.excelSerial(closed)}</v></c>")
                else append("<c r=\"J$r\" s=\"78\"/>")
                append("</row>")
            }
        }
        var out = xml.replace(Regex("<sheetData>.*?</sheetData>", RegexOption.DOT_MATCHES_ALL),
            "<sheetData>$headRows$body</sheetData>")
        // Widen the dimension to cover the written rows.
        out = out.replace(Regex("<dimension ref=\"[^\"]*\"/>"),
            "<dimension ref=\"A2:J${observations.size + 5}\"/>")
        return out
    }

    /**
     * xml:space="preserve" keeps leading and trailing spaces in the text.
     */
    private fun inline(ref: String, style: Int, text: String): String =
        "<c r=\"$ref\" s=\"$style\" t=\"inlineStr\"><is><t xml:space=\"preserve\">" +
            escape(text) + "</t></is></c>"

    /**
     * Appends one picture anchor per photo to the drawing: evidence photos in
     * column D, close-out photos in column H, on the observation's row.
     */
    internal fun extendDrawing(xml: String, observations: List<Observation>, anchorOf: Map<String, Int>): String {
        val anchors = StringBuilder()
        observations.forEachIndexed { i, o ->
            // Drawing rows are 0-based: sheet row i + 6.
            val row = i + 5
            // Picture ids are 100 + 2·slot for evidence photos and 101 + 2·slot for close-outs.
            // Each slot holds exactly one photo kind, so ids never collide. Example: slots 0
            // (main) and 1 (close) give ids 100 and 103.
            anchorOf["${o.id}:main"]?.let { anchors.append(anchor(100 + 2 * it, it, 3, row, "Evidence ${o.itemNo}")) }
            anchorOf["${o.id}:close"]?.let { anchors.append(anchor(101 + 2 * it, it, 7, row, "Closeout ${o.itemNo}")) }
        }
        // No photos at all: leave the template drawing untouched.
        if (anchors.isEmpty()) return xml
        return xml.replace("</xdr:wsDr>", "$anchors</xdr:wsDr>")
    }

    /**
     * r:embed is rId(100 + mediaIdx), which must match the Id that extendDrawingRels gives the
     * same slot.
     */
    private fun anchor(id: Int, mediaIdx: Int, col: Int, row: Int, name: String) =
        "<xdr:oneCellAnchor><xdr:from><xdr:col>$col</xdr:col><xdr:colOff>9525</xdr:colOff>" +
        "<xdr:row>$row</xdr:row><xdr:rowOff>9525</xdr:rowOff></xdr:from>" +
        "<xdr:ext cx=\"$IMG_CX\" cy=\"$IMG_CY\"/>" +
        "<xdr:pic><xdr:nvPicPr><xdr:cNvPr id=\"$id\" name=\"$name\"/>" +
        "<xdr:cNvPicPr><a:picLocks noChangeAspect=\"1\"/></xdr:cNvPicPr></xdr:nvPicPr>" +
        "<xdr:blipFill><a:blip xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" r:embed=\"rId${100 + mediaIdx}\"/>" +
        "<a:stretch><a:fillRect/></a:stretch></xdr:blipFill>" +
        "<xdr:spPr><a:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"$IMG_CX\" cy=\"$IMG_CY\"/></a:xfrm>" +
        "<a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom></xdr:spPr></xdr:pic><xdr:clientData/></xdr:oneCellAnchor>"

    internal fun extendDrawingRels(xml: String, mediaNames: List<String>): String {
        if (mediaNames.isEmpty()) return xml
        val rels = buildString {
            mediaNames.forEachIndexed { i, path ->
                val file = path.substringAfterLast('/')
                append("<Relationship Id=\"rId${100 + i}\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\" Target=\"../media/$file\"/>")
            }
        }
        return xml.replace("</Relationships>", "$rels</Relationships>")
    }

    /** Reads the shared strings, one entry per <si>, in index order. */
    internal fun parseSharedStrings(xml: String): List<String> {
        val items = Regex("<si>(.*?)</si>", RegexOption.DOT_MATCHES_ALL)
        // Concatenating every <t> of an item joins rich-text runs into one string. Entities are
        // left unescaped.
        val texts = Regex("<t[^>]*>(.*?)</t>", RegexOption.DOT_MATCHES_ALL)
        return items.findAll(xml)
            .map { si -> texts.findAll(si.groupValues[1]).joinToString("") { it.groupValues[1] } }
            .toList()
    }

    /**
     * Fill the Risk Scorecard header cells with inline strings, write the report
     * date serial into C13 and clear the template's sample values.
     */
    internal fun fillScorecard(xml: String, project: Project, reportDate: String, shared: List<String>): String {
        var out = xml
        fun setTextCell(ref: String, text: String) {
            // Each call rewrites out, so the cells are filled one after another on the updated
            // XML.
            out = setInlineCell(out, ref, text)
        }
        setTextCell("H6", project.destinationLocation)
        setTextCell("A8", project.functionalGroup)
        setTextCell("C9", project.programNumber)
        setTextCell("F9", project.assetName)
        setTextCell("H9", project.subsidiary)
        setTextCell("C10", project.name)
        setTextCell("F10", project.contractor)
        // C13 is rewritten only if it already holds a <v>. A self-closing C13 stays empty.
        out = out.replace(Regex("(<c r=\"C13\"[^>]*>)<v>[^<]*</v>(</c>)"),
            "\$1<v>${Dates.excelSerial(reportDate)}</v>\$2")
        return clearScorecardSamples(out, shared)
    }

    /**
     * Empties the template's sample cells in columns C and I, except the report
     * date in C13: formula cells and
     * cells holding a plain number are written back without content.
     */
    internal fun clearScorecardSamples(xml: String, shared: List<String>): String {
        val cells = Regex("<c r=\"([CI])(\\d+)\"([^>]*?)(?:/>|>(.*?)</c>)", RegexOption.DOT_MATCHES_ALL)
        return Regex("<row r=\"(\\d+)\"[^>]*?(?:/>|>.*?</row>)", RegexOption.DOT_MATCHES_ALL).replace(xml) { row ->
            val r = row.groupValues[1].toInt()
            // Only rows 6 through 116 are cleared; the header above and rows from 117 on stay as
            // in the template.
            if (r < 6 || r >= 117) return@replace row.value
            cells.replace(row.value) { m ->
                val col = m.groupValues[1]; val row2 = m.groupValues[2].toInt()
                val attrs = m.groupValues[3]
                val body = m.groupValues[4]
                val hasFormula = body.contains("<f")
                // A cell is numeric if its value (or the shared string it points to) parses as a number.
                val t = Regex("t=\"([^\"]*)\"").find(attrs)?.groupValues?.get(1) ?: "n"
                val v = Regex("<v>(.*?)</v>", RegexOption.DOT_MATCHES_ALL).find(body)?.groupValues?.get(1)
                val numericIn = when (t) {
                    "n" -> v?.toDoubleOrNull() != null
                    "s" -> v?.toIntOrNull()?.let { shared.getOrNull(it) }?.toDoubleOrNull() != null
                    else -> false
                }
                when {
                    col == "C" && row2 == 13 -> m.value // report date serial stays
                    // Formula cells keep their attributes, style and t included, but lose formula
                    // and value. Numeric cells below lose every attribute, style included.
                    hasFormula -> "<c r=\"$col$row2\"$attrs/>"
                    numericIn -> "<c r=\"$col$row2\"/>" // numeric value -> blank
                    else -> m.value
                }
            }
        }
    }

    /** Drops the cached <v> of formula cells so they are recalculated on open. */
    internal fun stripFormulaCaches(xml: String): String =
        Regex("(<c [^>]*>(?:<f[^>]*>.*?</f>))<v>.*?</v>(</c>)", RegexOption.DOT_MATCHES_ALL).let { cell ->
            // Row 17 keeps its cached values.
            Regex("<row r=\"(\\d+)\"[^>]*?(?:/>|>.*?</row>)", RegexOption.DOT_MATCHES_ALL).replace(xml) { row ->
                val r = row.groupValues[1].toInt()
                if (r == 17) row.value else cell.replace(row.value, "$1$2")
            }
        }

    /** Replace an inline-string cell r="<ref>" keeping its style.
     *  Cells may be self-closing (`<c r=".." s=".."/>`) or `<c ..>..</c>` —
     *  match both so text never duplicates. */
    internal fun setInlineCell(xml: String, ref: String, text: String): String {
        // The closing quote after ref stops "H6" from also matching "H60".
        val pattern = Regex("<c r=\"$ref\"([^>]*?)(?:/>|>(?:.*?)</c>)", RegexOption.DOT_MATCHES_ALL)
        val m = pattern.find(xml) ?: return xml // unknown ref -> leave template untouched
        // Only the style index is carried over; any other attribute on the old cell, such as t, is
        // dropped.
        val s = Regex("s=\"(\\d+)\"").find(m.groupValues[1])?.groupValues?.get(1)
        val content = "<c r=\"$ref\"" + (if (s != null) " s=\"$s\"" else "") +
            " t=\"inlineStr\"><is><t xml:space=\"preserve\">${escape(text)}</t></is></c>"
        // range.last is inclusive, hence the +1.
        return xml.substring(0, m.range.first) + content + xml.substring(m.range.last + 1)
    }

    /** Replace a cell with a numeric value, preserving its style index. */
    internal fun setNumericCell(xml: String, ref: String, value: String): String {
        val pattern = Regex("<c r=\"$ref\"([^>]*?)(?:/>|>(?:.*?)</c>)", RegexOption.DOT_MATCHES_ALL)
        val m = pattern.find(xml) ?: return xml
        val s = Regex("s=\"(\\d+)\"").find(m.groupValues[1])?.groupValues?.get(1)
        val content = "<c r=\"$ref\"" + (if (s != null) " s=\"$s\"" else "") + "><v>$value</v></c>"
        return xml.substring(0, m.range.first) + content + xml.substring(m.range.last + 1)
    }

    /** Blank a cell to an empty self-closing tag, preserving its style (no stale value). */
    internal fun clearCell(xml: String, ref: String): String {
        val pattern = Regex("<c r=\"$ref\"([^>]*?)(?:/>|>(?:.*?)</c>)", RegexOption.DOT_MATCHES_ALL)
        val m = pattern.find(xml) ?: return xml
        val s = Regex("s=\"(\\d+)\"").find(m.groupValues[1])?.groupValues?.get(1)
        val content = "<c r=\"$ref\"" + (if (s != null) " s=\"$s\"" else "") + "/>"
        return xml.substring(0, m.range.first) + content + xml.substring(m.range.last + 1)
    }

    /**
     * & is replaced first so the entities added afterwards are not escaped a second time.
     */
    internal fun escape(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
