package com.ralterel.app

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Monthly plan fill support: moves a monthly planner template (docx, pptx or xlsx) to another
 * month. Calendar tables are rebuilt for the target month (a week grid, a grid whose number
 * rows alternate with activity rows, or a strip of one row per day), and dates written in text
 * ("Friday, August 22nd, 2025", "22 August", "August 2025") are moved to the target month.
 */
object MonthlyPlanFill {

    /** A row inserted into a sheet after row [afterRowNum] (1-based), shifting the rows below. */
    data class XInsert(val afterRowNum: Int, val rowXml: String)

    /** A week grid: header row index, first weekday (0 Sunday, 1 Monday), first day column, body rows. */
    data class Grid(val header: Int, val firstDow: Int, val dayCol: Int, val body: List<Int>)

    /** A grid whose day-number rows alternate with activity rows, as rows of the table. */
    data class InterleavedGrid(val header: Int, val firstDow: Int, val dayCol: Int, val numberRow: Int, val contentRow: Int, val body: List<Int>)

    /** One row per day: the body rows, the day column, the weekday column (-1 without one). */
    data class Strip(val body: List<Int>, val dayCol: Int, val dowCol: Int, val ordinal: Boolean)

    /** A cell reference with or without `$`: group 1 the column letters, group 2 the row. */
    val XLSX_BARE_REF_RE = Regex("\\$?([A-Z]{1,3})\\$?(\\d+)")

    private val MONTHS = (1..12).map { java.time.Month.of(it).getDisplayName(TextStyle.FULL, Locale.ENGLISH) }
    private val WEEKDAYS = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
    private val TR = Regex("<w:tr(?=[\\s>])[^>]*>.*?</w:tr>", RegexOption.DOT_MATCHES_ALL)
    private val TC = Regex("<w:tc(?=[\\s>])[^>]*>.*?</w:tc>", RegexOption.DOT_MATCHES_ALL)
    private val P = Regex("<w:p(?=[\\s>])[^>]*(?<!/)>.*?</w:p>", RegexOption.DOT_MATCHES_ALL)
    private val W_T = Regex("<w:t(\\s[^>]*)?>([^<]*)</w:t>")
    private val DAY = Regex("^(\\d{1,2})(st|nd|rd|th)?\\b")

    fun escXml(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** `&amp;` is decoded last, so "&amp;lt;" stays "&lt;". */
    fun unescapeXml(s: String): String = s.replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")

    /** The visible text of a Word paragraph or cell. */
    fun docxParaText(xml: String): String = W_T.findAll(xml).joinToString("") { unescapeXml(it.groupValues[2]) }

    /** The visible text of a slide paragraph or table cell. */
    fun pptxParaText(xml: String): String =
        Regex("<a:t>([^<]*)</a:t>").findAll(xml).joinToString("", transform = MonthlyPlanCellUnescaper)

    /** The paragraph with [text] in its first `<w:t>` and its other `<w:t>` emptied. */
    fun docxParaWithText(paraXml: String, text: String): String {
        if (!W_T.containsMatchIn(paraXml)) return paraXml.replace("</w:p>", "<w:r><w:t xml:space=\"preserve\">${escXml(text)}</w:t></w:r></w:p>")
        val first = Ref.BooleanRef().apply { element = true }
        return W_T.replace(paraXml) { m ->
            if (first.element) { first.element = false; "<w:t xml:space=\"preserve\">${escXml(text)}</w:t>" } else "<w:t${m.groupValues[1]}></w:t>"
        }
    }

    /** "1st", "2nd", "3rd", "4th" … "11th", "12th", "13th", "21st". */
    fun ordinal(d: Int): String = d.toString() + when {
        d % 100 in 11..13 -> "th"
        d % 10 == 1 -> "st"
        d % 10 == 2 -> "nd"
        d % 10 == 3 -> "rd"
        else -> "th"
    }

    fun weekdayName(year: Int, month: Int, d: Int): String = WEEKDAYS[LocalDate.of(year, month, d).dayOfWeek.value % 7]

    /**
     * [target] (a month or weekday name) written like [source]: abbreviated to three letters
     * when the source is, and upper, title or lower case as the source is.
     */
    fun cased(source: String, target: String): String {
        val full = (MONTHS + WEEKDAYS).any { it.equals(source, true) }
        val base = if (full) target else target.take(3)
        return when {
            source.length > 1 && source.none { it.isLowerCase() } -> base.uppercase()
            source.firstOrNull()?.isUpperCase() == true -> base
            else -> base.lowercase()
        }
    }

    /** The written forms of month [m] (1-based): full and short, title and upper case. */
    private fun monthForms(m: Int): List<String> {
        val n = MONTHS[m - 1]
        val short = listOfNotNull(n.take(3), if (m == 9) "Sept" else null).filter { it != n }
        return (listOf(n) + short).flatMap { listOf(it, it.uppercase()) }
    }

    private fun weekdayRe(): String = WEEKDAYS.flatMap { listOf(it, it.uppercase(), it.take(3), it.take(3).uppercase()) }
        .sortedByDescending { it.length }.joinToString("|")

    /**
     * [text] with its dates moved to [month] of [year]: weekday dates get the target weekday,
     * "Month day" and "day Month" dates the target month, and a month name on its own the target
     * month and year. Only the names of [sourceMonth] are moved when it is known, any month's
     * otherwise; a day past the target month's end is left as written.
     */
    fun rewriteText(text: String, year: Int, month: Int, sourceMonth: Int?): String {
        val names = (if (sourceMonth != null) monthForms(sourceMonth) else (1..12).flatMap(::monthForms))
            .sortedByDescending { it.length }.joinToString("|")
        val target = MONTHS[month - 1]
        val lastDay = YearMonth.of(year, month).lengthOfMonth()
        var out = Regex("\\b(${weekdayRe()})\\b,?\\s+($names)\\s+(\\d{1,2})(st|nd|rd|th)?\\b(,?\\s+(\\d{4}))?")
            .replace(text, DayWeekdayRewriter(lastDay, year, month, target))
        out = Regex("\\b($names)\\s+(\\d{1,2})(st|nd|rd|th)?\\b(?!\\d)(,?\\s+\\d{4})?").replace(out, MonthDayRewriter(lastDay, year, target))
        out = Regex("\\b(\\d{1,2})(st|nd|rd|th)?\\s+($names)\\b(,?\\s+\\d{4})?").replace(out, DayOrdinalRewriter(lastDay, year, target))
        val current = Ref.ObjectRef<String>().apply { element = out }
        return Regex("\\b($names)\\b(?!\\s+\\d{1,2}(?:st|nd|rd|th)?\\b(?!\\d))(\\s+\\d{4})?")
            .replace(out, MonthNameYearRewriter(current, target, year))
    }

    private fun rows(tableXml: String): List<MatchResult> = TR.findAll(tableXml).toList()
    private fun cellTexts(rowXml: String): List<String> = TC.findAll(rowXml).map(DocxCellTextMapper).map { it.toString().trim() }.toList()

    /** Header row, first weekday and first weekday column of a table with a weekday header. */
    private fun weekHeader(rows: List<MatchResult>): Triple<Int, Int, Int>? {
        for ((i, r) in rows.withIndex()) {
            val t = cellTexts(r.value).map { it.lowercase() }
            for (start in 0..1) {
                val names = (0 until 7).map { WEEKDAYS[(start + it) % 7].lowercase() }
                val col = t.indices.firstOrNull { c -> (0 until 7).all { k -> t.getOrNull(c + k)?.let { it == names[k] || it == names[k].take(3) } == true } }
                if (col != null) return Triple(i, start, col)
            }
        }
        return null
    }

    /** True when every non-blank day cell of the row opens with a day number. */
    private fun isNumberRow(texts: List<String>, dayCol: Int, pure: Boolean): Boolean {
        val days = texts.drop(dayCol).take(7).filter { it.isNotEmpty() }
        return days.isNotEmpty() && days.all { if (pure) it.matches(Regex("\\d{1,2}")) else DAY.containsMatchIn(it) }
    }

    /** A week grid whose body rows each hold a week, day numbers opening the cells. */
    fun docxGrid(tableXml: String): Grid? {
        val rs = rows(tableXml)
        val (h, dow, col) = weekHeader(rs) ?: return null
        val body = (h + 1 until rs.size).toList()
        if (body.isEmpty() || body.any { !isNumberRow(cellTexts(rs[it].value), col, false) }) return null
        return Grid(h, dow, col, body)
    }

    /** A week grid whose rows alternate: day numbers only, then the week's activities. */
    fun docxInterleavedGrid(tableXml: String, year: Int, month: Int, sourceMonth: Int?): InterleavedGrid? {
        val rs = rows(tableXml)
        val (h, dow, col) = weekHeader(rs) ?: return null
        val body = (h + 1 until rs.size).toList()
        if (body.size < 2) return null
        val numbered = body.map { isNumberRow(cellTexts(rs[it].value), col, true) }
        if (!numbered[0] || numbered.withIndex().any { (k, n) -> n != (k % 2 == 0) }) return null
        return InterleavedGrid(h, dow, col, body[0], body[1], body)
    }

    /** A strip of one row per day: a column counting 1, 2, 3 … down at least three rows. */
    fun docxStrip(tableXml: String, year: Int, month: Int, sourceMonth: Int?): Strip? {
        val rs = rows(tableXml)
        val texts = rs.map { cellTexts(it.value) }
        val width = texts.maxOfOrNull { it.size } ?: return null
        for (col in 0 until width) {
            val first = texts.indexOfFirst { DAY.find(it.getOrElse(col) { "" })?.groupValues?.get(1) == "1" }
            if (first < 0) continue
            var n = first
            while (n < texts.size && DAY.find(texts[n].getOrElse(col) { "" })?.groupValues?.get(1)?.toInt() == n - first + 1) n++
            if (n - first < 3) continue
            val dowCol = texts[first].indexOfFirst { t -> WEEKDAYS.any { it.equals(t, true) || it.take(3).equals(t, true) } }
            return Strip((first until n).toList(), col, dowCol, DAY.find(texts[first][col])?.groupValues?.get(2)?.isNotEmpty() == true)
        }
        return null
    }

    /** The cell with [text] in its first paragraph and its other paragraphs removed. */
    private fun setCell(cellXml: String, text: String): String {
        val ps = P.findAll(cellXml).toList()
        if (ps.isEmpty()) return cellXml.replace("</w:tc>", "<w:p><w:r><w:t xml:space=\"preserve\">${escXml(text)}</w:t></w:r></w:p></w:tc>")
        var out = cellXml
        for (p in ps.drop(1).reversed()) out = out.removeRange(p.range)
        return out.replaceRange(ps[0].range, docxParaWithText(ps[0].value, text))
    }

    /** The row with its cells from [col] on set by [textOf] (null leaves a cell as it is). */
    private fun setCells(rowXml: String, textOf: (Int) -> String?): String {
        val cells = TC.findAll(rowXml).toList()
        var out = rowXml
        for ((i, c) in cells.withIndex().reversed()) textOf(i)?.let { out = out.replaceRange(c.range, setCell(c.value, it)) }
        return out
    }

    /** The table with the rows at [body] replaced by [newRows]. */
    private fun replaceBody(tableXml: String, body: List<Int>, newRows: List<String>): String {
        val rs = rows(tableXml)
        val from = rs[body.first()].range.first
        val to = rs[body.last()].range.last + 1
        return tableXml.substring(0, from) + newRows.joinToString("") + tableXml.substring(to)
    }

    /** The target month's weeks: each week's 7 day numbers, 0 outside the month. */
    private fun weeks(year: Int, month: Int, firstDow: Int): List<List<Int>> {
        val lastDay = YearMonth.of(year, month).lengthOfMonth()
        val lead = (LocalDate.of(year, month, 1).dayOfWeek.value % 7 - firstDow + 7) % 7
        return (0 until (lead + lastDay + 6) / 7).map { w -> (0 until 7).map { d -> (w * 7 + d - lead + 1).takeIf { it in 1..lastDay } ?: 0 } }
    }

    fun rebuildDocxGrid(tableXml: String, grid: Grid, year: Int, month: Int): String {
        val rs = rows(tableXml)
        val newRows = weeks(year, month, grid.firstDow).mapIndexed { w, days ->
            val tpl = rs[grid.body[minOf(w, grid.body.size - 1)]].value
            setCells(tpl) { c -> if (c - grid.dayCol in 0..6) days[c - grid.dayCol].takeIf { it > 0 }?.toString() ?: "" else null }
        }
        return replaceBody(tableXml, grid.body, newRows)
    }

    fun rebuildDocxInterleavedGrid(tableXml: String, igrid: InterleavedGrid, year: Int, month: Int): String {
        val rs = rows(tableXml)
        val newRows = weeks(year, month, igrid.firstDow).flatMap { days ->
            listOf(
                setCells(rs[igrid.numberRow].value) { c -> if (c - igrid.dayCol in 0..6) days[c - igrid.dayCol].takeIf { it > 0 }?.toString() ?: "" else null },
                setCells(rs[igrid.contentRow].value) { c -> if (c - igrid.dayCol in 0..6) "" else null },
            )
        }
        return replaceBody(tableXml, igrid.body, newRows)
    }

    fun rebuildDocxStrip(tableXml: String, strip: Strip, year: Int, month: Int): String {
        val rs = rows(tableXml)
        val tpl = rs[strip.body.first()].value
        val sample = cellTexts(tpl).getOrElse(strip.dowCol) { "" }
        val newRows = (1..YearMonth.of(year, month).lengthOfMonth()).map { d ->
            setCells(rs[strip.body[minOf(d - 1, strip.body.size - 1)]].value) { c ->
                when (c) {
                    strip.dayCol -> if (strip.ordinal) ordinal(d) else d.toString()
                    strip.dowCol -> cased(sample, weekdayName(year, month, d))
                    else -> ""
                }
            }
        }
        return replaceBody(tableXml, strip.body, newRows)
    }

    /** Any other table: the dates in its paragraphs move to the target month. */
    fun rewriteDocxTable(tableXml: String, year: Int, month: Int): String = P.replace(tableXml, DocxParaRewriter(year, month, null))
}
