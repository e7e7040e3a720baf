package com.ralterel.app

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.LocalDate
import java.time.YearMonth
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Fills the "Monthly Plan PPT" template with monthly entries. A PPTX is a zip of XML,
 * so this reads the calendar geometry out of the slide itself and emits positioned
 * shapes for each day of the month.
 */
object PptxCalendar {

    /** Name of this format. */
    const val FORMAT_NAME = "Monthly Plan PPT"

    /** Asset name of the bundled template. */
    const val TEMPLATE_ASSET = "hf_monthly_pptx.pptx"

    /** One drawn shape, enough to rebuild it at a new position. */
    private class Shape(
        val range: IntRange,
        val xml: String,
        val x: Long,
        val y: Long,
        val texts: List<String>,
        val id: Int,
    )

    /**
     * The match is lazy and spans lines, so each match ends at the first closing tag after its
     * opening one.
     */
    private val SP = Regex("<p:sp>.*?</p:sp>", RegexOption.DOT_MATCHES_ALL)
    /**
     * Only the first offset in a shape is read or rewritten. A shape without one is treated as
     * sitting at 0, 0.
     */
    private val OFF = Regex("<a:off x=\"(-?\\d+)\" y=\"(-?\\d+)\"")
    private val TTEXT = Regex("<a:t>([^<]*)</a:t>")
    private val CNV = Regex("<p:cNvPr id=\"(\\d+)\"")

    private val WEEKDAYS = setOf(
        "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Fri", "Saturday",
    )

    private fun shapesOf(xml: String): List<Shape> = SP.findAll(xml).map { m ->
        val body = m.value
        val off = OFF.find(body)
        Shape(
            range = m.range,
            xml = body,
            x = off?.groupValues?.get(1)?.toLongOrNull() ?: 0L,
            y = off?.groupValues?.get(2)?.toLongOrNull() ?: 0L,
            texts = TTEXT.findAll(body).map { unescapeXmlText(it.groupValues[1]) }.toList(),
            id = CNV.find(body)?.groupValues?.get(1)?.toIntOrNull() ?: 0,
        )
    }.toList()

    private fun escapeXml(s: String) = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun setText(shapeXml: String, text: String) =
        TTEXT.replaceFirst(shapeXml, "<a:t>${escapeXml(text)}</a:t>")

    private fun setOff(shapeXml: String, x: Long, y: Long) =
        OFF.replaceFirst(shapeXml, "<a:off x=\"$x\" y=\"$y\"")

    private fun setId(shapeXml: String, id: Int) =
        CNV.replaceFirst(shapeXml, "<p:cNvPr id=\"$id\"")

    /**
     * Collects the non-blank `activities.<day>` fields, trimmed and keyed by day of month.
     */
    fun activitiesOf(fields: Map<String, String>): Map<Int, String> {
        val result = sortedMapOf<Int, String>()
        for ((key, value) in fields) {
            if (!key.startsWith("activities.")) continue
            // "activities.05" and "activities.5" both map to day 5. Whichever comes later in the
            // map wins.
            val day = key.removePrefix("activities.").toIntOrNull() ?: continue
            if (value.isNotBlank()) result[day] = value.trim()
        }
        return result
    }

    /**
     * Fill [template] for [monthLabel] with [activities], keyed by day of month.
     * Returns null when the template is not the one this understands.
     */
    @Throws(IOException::class)
    fun fill(template: ByteArray, monthLabel: String, activities: Map<Int, String>): ByteArray? {
        val parsed = HouseCalendar.parseMonthLabel(monthLabel) ?: return null
        val (year, month) = parsed

        // mutableMapOf keeps insertion order, so the output zip lists entries in the template's
        // order. The replaced slide keeps its place.
        val entries = mutableMapOf<String, ByteArray>()
        try {
            ZipInputStream(ByteArrayInputStream(template)).use { zin ->
                while (true) {
                    val entry = zin.nextEntry ?: break
                    entries[entry.name] = zin.readBytes()
                }
            }
        } catch (e: Exception) {
            // Any failure reading the zip is treated as an unrecognised template.
            return null
        }

        // This takes the first slide in zip order, not the lowest slide number.
        val slidePath = entries.keys.firstOrNull { it.matches(Regex("ppt/slides/slide\\d+\\.xml")) }
            ?: return null
        val original = entries[slidePath]?.toString(Charsets.UTF_8) ?: return null
        val shapes = shapesOf(original)

        // The weekday header row gives the grid's column positions and its top edge.
        val header = shapes.filter { s -> s.texts.any { it in WEEKDAYS } }
        if (header.size != 7) return null
        val dayRowY = header.first().y
        // Columns are ordered left to right, so index 0 is the Sunday column.
        val colX = header.sortedBy { it.x }.map { it.x }

        // The text box at the top left, above the header, that is not the fixed
        // MONTHLY PLAN caption; it gets the month label.
        val templateTitle = shapes.firstOrNull { s ->
            s.y < dayRowY && s.x < 2_000_000L && s.xml.contains("<p:txBody>") &&
                s.texts.none { it == "MONTHLY PLAN" }
        } ?: return null

        // The calendar body lies below the header and within the grid's width; its
        // shapes without text mark the rows of cells.
        val body = shapes.filter { s -> s.y > dayRowY + 100_000L && s.x <= colX.last() + 400_000L }
        val numberBoxes = body.filter { it.texts.isEmpty() }
        if (numberBoxes.isEmpty()) return null
        val gridRows = numberBoxes.map { it.y }.distinct().sorted()
        // Rows are evenly spaced; a single row falls back to a fixed step.
        val rowStep = if (gridRows.size > 1) gridRows[1] - gridRows[0] else 934_517L

        // Index of the column whose left edge is nearest to x.
        fun columnOf(x: Long): Int =
            colX.indices.minByOrNull { kotlin.math.abs(x - colX[it]) } ?: 0

        val numberAt = HashMap<Int, Shape>()
        val activityAt = HashMap<Int, Shape>()
        val wrapAt = HashMap<Int, Shape>()
        // The top of the row a y position falls in.
        fun rowTopOf(y: Long) = gridRows.filter { it <= y }.maxOrNull() ?: gridRows.first()
        // The first shape found for a column is the one used for it.
        for (s in numberBoxes) numberAt.putIfAbsent(columnOf(s.x), s)
        for (s in body) {
            if (s.texts.isEmpty()) continue
            val offset = s.y - rowTopOf(s.y)
            // Text near the top of a row is the day number; text further down is the activity.
            val target = if (offset < 150_000L) activityAt else wrapAt
            target.putIfAbsent(columnOf(s.x), s)
        }

        // Fallbacks for columns that have no shape of their own.
        val written = activityAt.values.firstOrNull() ?: return null
        val activitySample = wrapAt.values.firstOrNull()

        // New shapes take ids above the highest existing one so every cNvPr id on the slide stays
        // unique.
        var maxId = shapes.maxOfOrNull { it.id } ?: 0
        // The existing cell shapes are removed before re-drawing so nothing double-draws.
        val drop = (body).map { it.range }.toSet()
        val out = StringBuilder()
        var pos = 0
        // Shapes come in document order with non-overlapping ranges, so copying the gaps between
        // them keeps all other slide XML byte for byte.
        for (s in shapes) {
            out.append(original, pos, s.range.first)
            if (s.range !in drop) out.append(if (s == templateTitle) setText(s.xml, monthLabel) else s.xml)
            pos = s.range.last + 1
        }
        out.append(original, pos, original.length)

        // Rebuild the calendar, anchored to the cells the template already draws.
        val ym = YearMonth.of(year, month)
        // DayOfWeek.value runs Monday=1 to Sunday=7, so % 7 puts Sunday at 0 to match the leftmost
        // column. A month starting on Wednesday gives 3, so day 5 is cell 7: row 1, column 0.
        val firstDow = LocalDate.of(year, month, 1).dayOfWeek.value % 7 // Sunday = 0
        val add = StringBuilder()
        for (d in 1..ym.lengthOfMonth()) {
            val cell = firstDow + d - 1
            val r = cell / 7
            val c = cell % 7
            // Rows are laid out from the first grid row by a fixed step. A 31-day month starting
            // on Saturday reaches cell 36, which is row 5.
            val y = gridRows.first() + r * rowStep

            val numberSrc = numberAt[c] ?: numberAt.values.first()
            add.append(setId(setOff(numberSrc.xml, colX[c], y), ++maxId))

            val cellSrc = activityAt[c] ?: written
            // These offsets keep the sample's distance from its own column and row edges when it
            // is copied into another cell.
            val dx = cellSrc.x - colX[columnOf(cellSrc.x)]
            val dy = cellSrc.y - rowTopOf(cellSrc.y)
            add.append(setText(setId(setOff(cellSrc.xml, colX[c] + dx, y + dy), ++maxId), d.toString()))

            val text = activities[d]?.trim().orEmpty()
            if (text.isNotEmpty()) {
                // When no shape below the row top exists anywhere, the activity text is not drawn.
                val taSrc = wrapAt[c] ?: activitySample
                if (taSrc != null) {
                    val tdx = taSrc.x - colX[columnOf(taSrc.x)]
                    val tdy = taSrc.y - rowTopOf(taSrc.y)
                    add.append(setText(setId(setOff(taSrc.xml, colX[c] + tdx, y + tdy), ++maxId), text))
                }
            }
        }

        // Inserting just before the closing spTree puts the new shapes last, so they draw above
        // everything kept.
        val spIdx = out.indexOf("</p:spTree>")
        if (spIdx < 0) return null
        out.insert(spIdx, add.toString())
        entries[slidePath] = out.toString().toByteArray(Charsets.UTF_8)

        val result = ByteArrayOutputStream()
        // The stream is finished when use closes it, which must happen before the bytes are read.
        ZipOutputStream(result).use { zout ->
            for ((name, bytes) in entries) {
                zout.putNextEntry(ZipEntry(name))
                zout.write(bytes)
                zout.closeEntry()
            }
        }
        return result.toByteArray()
    }
}
