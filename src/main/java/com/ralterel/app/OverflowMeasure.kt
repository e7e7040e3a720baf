/*
 * Measures text with platform Paint objects cached per typeface and weight, wraps it greedily
 * against those widths, and uses the wrap to estimate the height the content of each slide text
 * box needs. pptxShapeFills drives the slide path: it unzips the package, orders the slides by
 * number, finds group scaling with groupScales and hands each shape with its composed scales to
 * shapeFill, which reads paragraphs through parsePara and sums their heights. The paints cache is
 * shared by every caller and guarded by locks. The zip helpers only forward to TemplateReport and
 * PptxFill.
 */
package com.ralterel.app

import android.graphics.Paint
import android.graphics.Typeface
import kotlin.math.max

/**
 * Overflow measure: how much room generated text takes in the boxes that hold it. Text widths
 * come from the platform's font metrics ([Paint] at the run's size, weight and typeface, one
 * point to one unit), and wrapping follows those widths, so the density gate and this measure
 * share one wrap model. Also the zip helpers the document engines read and repack packages with.
 */
object OverflowMeasure {

    /** An element's span in a part's XML; the end is exclusive. */
    data class Span(val start: Int, val end: Int, val xml: String)

    /** Replace [start, end) of a part's XML with [replacement]. */
    data class Edit(val start: Int, val end: Int, val replacement: String)

    /** One overflow finding: where ("slide 3", "page 2") and what. */
    data class OverflowIssue(val location: String, val detail: String)

    /** A run of a Word paragraph with the size and weight it is set in. */
    data class DocxRun(val text: String, val sizePt: Double, val bold: Boolean)

    /** A Word section: the body range it closes (end exclusive) and its text width between margins. */
    data class DocxSection(val start: Int, val end: Int, val textWidthPt: Double)

    /** A run of a slide paragraph. */
    data class PptxRun(val text: String, val sizePt: Double, val bold: Boolean, val typeface: String)

    /** A slide paragraph: its runs, largest size, line factor, spacing and line breaks. */
    data class PptxPara(
        val runs: List<PptxRun>,
        val maxSize: Double,
        val lineFactor: Double,
        val beforePt: Double,
        val afterPt: Double,
        val breaks: Int,
    )

    /**
     * How full one text box of a slide is: the height its text needs over its inner height.
     * [autofitScale] is the box's shrink-on-overflow font scale (1.0 without a fontScale), null
     * when the box does not autofit.
     */
    data class ShapeFill(
        val slideLabel: String,
        val name: String,
        val innerWidthPt: Double,
        val innerHeightPt: Double,
        val neededHeightPt: Double,
        val fillFraction: Double,
        val autofitScale: Double?,
    )

    /** The lines a text wraps into and the width of the widest of them. */
    data class Wrap(val lines: List<String>, val widestPt: Double)

    /**
     * DrawingML lengths are in EMUs, 12700 to a point; e.g. a 914400-EMU box is 72pt wide.
     */
    private const val EMU_PER_PT = 12700.0
    /**
     * Paints are keyed by "typeface|bold"; the size is set on every call, so one Paint serves
     * every size.
     */
    private val paints = HashMap<String, Paint>()

    /** Every entry of a zip package by name, in entry order; directories are dropped. */
    fun unzipParts(bytes: ByteArray): LinkedHashMap<String, ByteArray> = TemplateReport.unzip(bytes)

    /** Zip [parts] back into a package, `[Content_Types].xml` first, the rest in map order. */
    fun zipParts(parts: Map<String, ByteArray>): ByteArray = PptxFill.zipParts(parts)

    /** Width of [text] in points, set at [sizePt] in [typeface] (the platform default when absent). */
    fun measureTextWidthPt(text: String, sizePt: Double, bold: Boolean = false, typeface: String = "Calibri"): Double {
        // An empty text is 0 wide without creating or locking a Paint.
        if (text.isEmpty()) return 0.0
        // The map lock covers only lookup and creation; the Paint itself is then locked while its
        // size is set and measured, since another call could otherwise change the size between
        // those two steps.
        val paint = synchronized(paints) {
            paints.getOrPut("$typeface|$bold") {
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.typeface = Typeface.create(typeface, if (bold) Typeface.BOLD else Typeface.NORMAL)
                }
            }
        }
        return synchronized(paint) {
            // The point size is used as the text size directly, so the width comes out in points:
            // a 12pt run measures as if 12 units high.
            paint.textSize = sizePt.toFloat()
            paint.measureText(text).toDouble()
        }
    }

    /**
     * Greedy word wrap of [text] into lines no wider than [widthPt]: each `\n` starts a new line,
     * words move whole to the next line, and a word wider than a line is broken by characters.
     * Every paragraph gives at least one line.
     */
    fun wrapTextPt(text: String, sizePt: Double, widthPt: Double, bold: Boolean = false, typeface: String = "Calibri"): Wrap {
        fun w(s: String) = measureTextWidthPt(s, sizePt, bold, typeface)
        val lines = ArrayList<String>()
        // Each part between newlines wraps on its own, so an empty part, as in "a\n\nb", still
        // adds an empty line.
        for (para in text.split("\n")) {
            var cur = ""
            // Splitting on single spaces and dropping empties collapses runs of spaces; tabs and
            // other whitespace stay inside words.
            for (word in para.split(' ').filter { it.isNotEmpty() }) {
                val joined = if (cur.isEmpty()) word else "$cur $word"
                // A word joins the current line only when the joined text, its space included,
                // still fits.
                if (w(joined) <= widthPt) { cur = joined; continue }
                if (cur.isNotEmpty()) lines += cur
                cur = word
                // A word wider than the line is cut at the last character that still fits.
                while (w(cur) > widthPt && cur.length > 1) {
                    // Scans down from one short of the word; n stops at 1, so each cut line gets
                    // at least one character even when that character alone is too wide.
                    var n = cur.length - 1
                    while (n > 1 && w(cur.substring(0, n)) > widthPt) n--
                    lines += cur.substring(0, n)
                    // The remainder may be cut again; its last piece stays open so the following
                    // words can join it.
                    cur = cur.substring(n)
                }
            }
            // The last line of each paragraph is always added, even when empty, which is what
            // gives every paragraph at least one line.
            lines += cur
        }
        // Every line is measured again to find the widest; an empty text gives one empty line and
        // a width of 0.
        return Wrap(lines, lines.maxOfOrNull { w(it) } ?: 0.0)
    }

    /** The section that governs body offset [run]: the first whose range holds it, else the last. */
    fun docxPageFor(sects: List<DocxSection>, run: Int): DocxSection =
        sects.firstOrNull { run >= it.start && run < it.end } ?: sects.last()

    /**
     * The fill of every text box on every slide of a pptx, slides in number order and labelled
     * "slide N" by position. Sizes are composed through enclosing groups; insets default to the
     * DrawingML 7.2pt / 3.6pt; a paragraph's lines are its wrapped text at its largest run size
     * (scaled by the box's autofit font scale) plus its line breaks, each line its size times the
     * line factor (1.2 unless set), plus its spacing before and after.
     */
    fun pptxShapeFills(bytes: ByteArray): List<ShapeFill> {
        val parts = unzipParts(bytes)
        // Only parts named ppt/slides/slideN.xml count; sorting by the number puts slide10 after
        // slide9 rather than after slide1.
        val slides = parts.keys.mapNotNull { n ->
            Regex("^ppt/slides/slide(\\d+)\\.xml$").find(n)?.groupValues?.get(1)?.toIntOrNull()?.let { it to n }
        }.sortedBy { it.first }
        val out = ArrayList<ShapeFill>()
        // Labels follow the position after sorting, so slides numbered 1 and 3 are labelled "slide
        // 1" and "slide 2".
        slides.forEachIndexed { i, (_, name) ->
            val xml = parts.getValue(name).toString(Charsets.UTF_8)
            val groups = groupScales(xml)
            // Only shapes whose opening tag has no attributes match, and the non-greedy match ends
            // each shape at its first closing tag.
            for (m in Regex("<p:sp>.*?</p:sp>", RegexOption.DOT_MATCHES_ALL).findAll(xml)) {
                // A shape is inside a group when its start lies strictly within the group's span;
                // every enclosing group matches and their scales multiply, e.g. 0.5 inside 2.0
                // gives 1.0.
                val enclosing = groups.filter { m.range.first > it.first.first && m.range.first < it.first.last }
                shapeFill("slide ${i + 1}", m.value, enclosing.fold(1.0) { a, g -> a * g.second.first },
                    enclosing.fold(1.0) { a, g -> a * g.second.second })?.let { out += it }
            }
        }
        return out
    }

    /**
     * Each `<p:grpSp>` of a slide with its span and its scale (outer extent over child extent,
     * 1 where an extent is missing or zero); nested groups pair with their own closing tags.
     */
    private fun groupScales(xml: String): List<Pair<IntRange, Pair<Double, Double>>> {
        // Openings and closings are merged into one list sorted by position and paired with a
        // stack, so each close takes the latest unclosed open; the lookahead keeps grpSpPr from
        // counting as an opening.
        val events = (Regex("<p:grpSp(?=[\\s>])").findAll(xml).map { it.range.first to true } +
            Regex("</p:grpSp>").findAll(xml).map { it.range.first to false }).sortedBy { it.first }
        val open = ArrayDeque<Int>()
        val out = ArrayList<Pair<IntRange, Pair<Double, Double>>>()
        for ((at, isOpen) in events) {
            if (isOpen) { open.addLast(at); continue }
            // A close with no open before it is skipped.
            val start = open.removeLastOrNull() ?: continue
            // The group's own grpSpPr is the first in its span; when it is missing, substringAfter
            // gives an empty string and both ratios fall back to 1.
            val pr = xml.substring(start, at).substringAfter("<p:grpSpPr>", "").substringBefore("</p:grpSpPr>")
            val ext = Regex("<a:ext cx=\"(\\d+)\" cy=\"(\\d+)\"/>").find(pr)?.groupValues
            val ch = Regex("<a:chExt cx=\"(\\d+)\" cy=\"(\\d+)\"/>").find(pr)?.groupValues
            // Group 1 is cx and group 2 cy; e.g. an ext cx of 2000000 over a chExt cx of 1000000
            // doubles widths.
            fun ratio(k: Int) = if (ext == null || ch == null || ch[k] == "0") 1.0 else ext[k].toDouble() / ch[k].toDouble()
            out += (start..at) to (ratio(1) to ratio(2))
        }
        return out
    }

    /**
     * A shape without a text body, shape properties or an explicit extent gives null and is left
     * out of the fills.
     */
    private fun shapeFill(label: String, sp: String, sx: Double, sy: Double): ShapeFill? {
        val txBody = Regex("<p:txBody>.*?</p:txBody>", RegexOption.DOT_MATCHES_ALL).find(sp)?.value ?: return null
        val spPr = Regex("<p:spPr>.*?</p:spPr>", RegexOption.DOT_MATCHES_ALL).find(sp)?.value ?: return null
        // The first ext in spPr is taken as the box size in EMUs, then scaled by the enclosing
        // groups.
        val ext = Regex("<a:ext cx=\"(\\d+)\" cy=\"(\\d+)\"/>").find(spPr) ?: return null
        val w = ext.groupValues[1].toDouble() * sx
        val h = ext.groupValues[2].toDouble() * sy
        val bodyPr = Regex("<a:bodyPr[^>]*>").find(txBody)?.value ?: ""
        fun inset(n: String, def: Double) = (attr(bodyPr, n)?.toDoubleOrNull() ?: def) / EMU_PER_PT
        // Inner sizes never fall below 1pt, so the fill fraction below never divides by zero or a
        // negative height.
        val innerW = max(1.0, w / EMU_PER_PT - inset("lIns", 91440.0) - inset("rIns", 91440.0))
        val innerH = max(1.0, h / EMU_PER_PT - inset("tIns", 45720.0) - inset("bIns", 45720.0))
        val autofit = Regex("<a:normAutofit\\b[^>]*>").find(txBody)?.value
        // No normAutofit gives null, normAutofit without fontScale gives 1.0, and fontScale 62500
        // gives 0.625.
        val scale = autofit?.let { (attr(it, "fontScale")?.toDoubleOrNull() ?: 100000.0) / 100000.0 }
        val needed = Regex("<a:p>.*?</a:p>", RegexOption.DOT_MATCHES_ALL).findAll(txBody).sumOf { p ->
            val para = parsePara(p.value)
            val text = para.runs.joinToString("", transform = PptxRunTextGetter)
            // A blank paragraph without line breaks adds only its spacing, no line.
            if (text.isBlank() && para.breaks == 0) return@sumOf para.beforePt + para.afterPt
            // E.g. 24pt runs at fontScale 0.5 wrap at 12pt, and two wrapped lines plus one break
            // at factor 1.2 need 3 × 12 × 1.2 = 43.2pt plus the spacing.
            val size = para.maxSize * (scale ?: 1.0)
            // The whole paragraph wraps at one size and weight: bold when any run is, in the first
            // run's typeface.
            val lines = wrapTextPt(text, size, innerW, para.runs.any { it.bold }, para.runs.firstOrNull()?.typeface ?: "Calibri").lines.size
            (lines + para.breaks) * size * para.lineFactor + para.beforePt + para.afterPt
        }
        val name = Regex("<p:cNvPr[^>]*name=\"([^\"]*)\"").find(sp)?.groupValues?.get(1) ?: ""
        // A fillFraction above 1 means the text needs more height than the box has, e.g. 60pt
        // needed over 40pt inner gives 1.5.
        return ShapeFill(label, name, innerW, innerH, needed, needed / innerH, scale)
    }

    /**
     * Sizes in sz are hundredths of a point, e.g. 1800 is 18pt; a run without sz takes the
     * paragraph's defRPr size, and without that 18pt.
     */
    private fun parsePara(p: String): PptxPara {
        val defRPr = Regex("<a:defRPr[^>]*>").find(p)?.value ?: ""
        val defSize = attr(defRPr, "sz")?.toDoubleOrNull()?.div(100) ?: 18.0
        val runs = Regex("<a:r>.*?</a:r>", RegexOption.DOT_MATCHES_ALL).findAll(p).map { r ->
            val rPr = Regex("<a:rPr[^>]*>").find(r.value)?.value ?: ""
            // Only the first text element of a run is read.
            val text = Regex("<a:t(?:\\s[^>]*)?>([^<]*)</a:t>").find(r.value)?.groupValues?.get(1) ?: ""
            PptxRun(
                text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&"),
                attr(rPr, "sz")?.toDoubleOrNull()?.div(100) ?: defSize,
                attr(rPr, "b") == "1",
                Regex("<a:latin[^>]*typeface=\"([^\"]*)\"").find(r.value)?.groupValues?.get(1) ?: "Calibri",
            )
        }.toList()
        // Only point spacing in hundredths counts; percentage spacing before or after gives 0.
        fun spacing(tag: String): Double =
            Regex("<a:$tag><a:spcPts val=\"(\\d+)\"/></a:$tag>").find(p)?.groupValues?.get(1)?.toDouble()?.div(100) ?: 0.0
        // The line-spacing percent is in thousandths of a percent, e.g. 150000 gives a factor of
        // 1.5.
        val pct = Regex("<a:lnSpc><a:spcPct val=\"(\\d+)\"/></a:lnSpc>").find(p)?.groupValues?.get(1)?.toDouble()
        return PptxPara(
            runs, runs.maxOfOrNull { it.sizePt } ?: defSize, pct?.div(100000) ?: 1.2,
            spacing("spcBef"), spacing("spcAft"), Regex("<a:br\\b").findAll(p).count(),
        )
    }

    /**
     * The leading whitespace keeps e.g. the name b from matching the end of another attribute such
     * as sb=; the first match in the tag wins.
     */
    private fun attr(tag: String, name: String): String? =
        Regex("\\s$name=\"([^\"]*)\"").find(tag)?.groupValues?.get(1)
}
