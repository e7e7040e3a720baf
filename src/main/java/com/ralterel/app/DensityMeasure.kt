/*
 * Checks how full a deck's text boxes are, once on slide or section data before layout
 * (densityModelIssues) and once on rendered PPTX bytes (gateDensity); both turn text into a height
 * through wrapTextPt and compare it with the box. The rendered gate unzips the deck and parses
 * each slide's shapes with small regex scanners (balancedSpans, parseSlideShapes, parseParas),
 * applying group transforms. It then runs title-slide, contents-and-steps and per-slide floor
 * checks, taking a declared fill from OverflowMeasure through fillFor before its own measure.
 * normalizeStepsTitle and the canonicalize functions unify any steps heading to "Steps Taken", the
 * name both contents checks require.
 */
package com.ralterel.app

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Density measure: the text placed in a content box must fill the box to at
 * least 50% by measured text height, and the title slide must not be mostly
 * white space. Text extents are measured with [OverflowMeasure.wrapTextPt], so
 * this gate and the overflow gate share one wrap model.
 */
object DensityMeasure {

    /**
     * One line or run of text to measure; textHeightPt uses all fields, while parseParas fills
     * only text, size, bold and typeface and leaves spacing and lineFactor at their defaults.
     */
    data class DensityLine(
        val text: String,
        val sizePt: Double,
        val bold: Boolean = false,
        val typeface: String = "Calibri",
        val beforePt: Double = 0.0,
        val afterPt: Double = 0.0,
        val lineFactor: Double = 1.2,
    )

    /**
     * A code such as "density-desc-thin" plus a readable detail; densityFailureMessage shows only
     * the detail of the first one.
     */
    data class DensityIssue(val code: String, val detail: String)

    /**
     * The reported measure of one slide; whiteSpace is always 1 - cover, and fills holds only the
     * named prose boxes that were measured, so the title slide carries an empty list.
     */
    data class SlideDensity(
        val index: Int,
        val title: String,
        val cover: Double,
        val whiteSpace: Double,
        val exempt: String,
        val fills: List<NamedFill>,
    )

    data class NamedFill(val name: String, val fill: Double)

    /**
     * slideCount counts every measured slide, while slides omits exempt ones other than slide 1.
     */
    data class PptxDensity(val slideCount: Int, val slides: List<SlideDensity>)

    /**
     * ok is true exactly when issues is empty; a skipped result is ok with no issues and no
     * measurements.
     */
    data class DensityResult(
        val ok: Boolean,
        val kind: String,
        val issues: List<DensityIssue>,
        val skipped: Boolean = false,
        val skipReason: String? = null,
        val measurements: PptxDensity? = null,
    )

    // ── shared thresholds ──
    const val MIN_FILL = 0.50
    /**
     * Cover floor for a non-title slide that has no non-blank prose box.
     */
    const val MIN_COVER = 0.20
    /**
     * Cover floor for slide 1, used only when it has neither a Body nor a Cover text block and no
     * Campaign Title shape.
     */
    const val TITLE_MIN_COVER = 0.40
    /**
     * Default lower bound, as a fraction of maxEmu, for adaptiveBoxHeightEmu.
     */
    const val ROW_MIN_FRAC = 0.55
    /**
     * OOXML measures geometry in EMU, with 12700 EMU in one point; every EMU↔pt conversion here
     * divides or multiplies by this.
     */
    const val EMU_PER_PT = 12700.0
    /**
     * Added to the needed height in adaptiveBoxHeightEmu; 91440 EMU is 7.2pt.
     */
    const val TEXT_INSETS_EMU = 91440L
    /**
     * Extra padding in adaptiveBoxHeightEmu; 228600 EMU is 18pt.
     */
    const val BOX_PAD_EMU = 228600L
    const val TRANSFER_ROW_MIN_FRAC = 0.25
    /**
     * Wrap width in points used by the model-level description check.
     */
    const val MODEL_DESC_INNER_W_PT = 372.0
    /**
     * Denominator of the model-level fill: the needed height is divided by this box height.
     */
    const val MODEL_DESC_INNER_H_PT = 376.88188976377955
    /**
     * Label height added on top of the bullets' text height in the model-level check.
     */
    const val MODEL_DESC_LABEL_H_PT = 22.8
    /**
     * The single binding steps name: normalizeStepsTitle returns it, the canonicalize functions
     * write it, and both contents checks compare against it.
     */
    const val STEPS_SLIDE_TITLE = "Steps Taken"

    /** Shape names of the prose boxes whose fill is measured. */
    val BODY_SHAPE_NAMES = setOf(
        "Body", "Description", "Style", "Campaign Contents", "Campaign Site",
        "Campaign Necessity", "Campaign Step", "Campaign Item Text", "Campaign Closing",
    )

    // ─────────────────────────────────────────────────────────
    // THE MEASURING STICK
    // ─────────────────────────────────────────────────────────

    private val STEPS_TAKEN_RE = Regex("""steps?\s+taken""", RegexOption.IGNORE_CASE)
    /**
     * "steps?" accepts singular or plural and \s+ any run of whitespace; all four patterns are
     * used with containsMatchIn, so they may appear anywhere in the heading.
     */
    private val STEPS_WE_TOOK_RE = Regex("""steps?\s+we\s+took""", RegexOption.IGNORE_CASE)
    private val STEPS_WE_HAVE_TAKEN_RE = Regex("""steps?\s+we\s+have\s+taken""", RegexOption.IGNORE_CASE)
    private val STEPS_WE_TAKE_RE = Regex("""steps?\s+we\s+take""", RegexOption.IGNORE_CASE)

    /**
     * Any steps heading the client instruction may use, unified to the ONE
     * binding name "Steps Taken".
     * Recognized (case-insensitive, anywhere inside the trimmed heading):
     *   - any heading containing "steps taken"      → "Steps Taken"
     *   - "steps we took"                          → "Steps Taken"
     *   - "steps we have taken"                    → "Steps Taken"
     *   - "steps we take"                          → "Steps Taken"
     * Not matched (returned as the empty string):
     *   - "Next Steps", "Additional Steps", etc. that do not contain one of
     *     the listed phrases → not treated as a steps heading
     *   - empty or whitespace-only input
     */
    fun normalizeStepsTitle(title: String): String = when {
        // Blank input returns "" before any pattern runs; every pattern needs non-space words, so
        // it could not match anyway.
        title.trim().isEmpty() -> ""
        // Since every branch gives the same result, order only affects speed: "4. Steps we have
        // taken so far" and "Key steps taken" both yield "Steps Taken".
        STEPS_TAKEN_RE.containsMatchIn(title) -> STEPS_SLIDE_TITLE
        STEPS_WE_TOOK_RE.containsMatchIn(title) -> STEPS_SLIDE_TITLE
        STEPS_WE_HAVE_TAKEN_RE.containsMatchIn(title) -> STEPS_SLIDE_TITLE
        STEPS_WE_TAKE_RE.containsMatchIn(title) -> STEPS_SLIDE_TITLE
        else -> ""
    }

    /** Renames the steps slide to "Steps Taken" and aligns its Contents entry. */
    fun canonicalizeCampaignSlides(slides: List<GenSlide>): Pair<List<GenSlide>, Boolean> {
        // Each slide is rebuilt with a new bullet list, so editing out never touches the caller's
        // bullet lists.
        val out = slides.map { GenSlide(it.title, it.bullets.toList()) }.toMutableList()
        var changed = false
        // Only the first slide whose title reads as a steps heading is renamed; any later matches
        // keep their titles.
        val hook = out.indexOfFirst { normalizeStepsTitle(it.title).isNotEmpty() }
        if (hook >= 0 && out[hook].title != STEPS_SLIDE_TITLE) {
            out[hook] = out[hook].copy(title = STEPS_SLIDE_TITLE)
            changed = true
        }
        // The contents slide is the first whose title contains "content" or "agenda" in any case,
        // e.g. "Table of Contents".
        val toc = out.indexOfFirst { it.title.contains("content", true) || it.title.contains("agenda", true) }
        // The contents entry is aligned only when a steps slide exists, so a stray entry alone is
        // not rewritten.
        if (toc >= 0 && hook >= 0) {
            val idx = out[toc].bullets.indexOfFirst { normalizeStepsTitle(it).isNotEmpty() }
            if (idx >= 0) {
                // Keeps only the number prefix: "3) Steps we took — 7" becomes "3) Steps Taken",
                // dropping the trailing page number.
                val next = preserveNumberPrefix(out[toc].bullets[idx])
                // An entry that is already canonical leaves changed false, so a second call on the
                // output reports no change.
                if (next != out[toc].bullets[idx]) {
                    val bullets = out[toc].bullets.toMutableList()
                    bullets[idx] = next
                    out[toc] = out[toc].copy(bullets = bullets)
                    changed = true
                }
            }
        }
        // The flag lets a caller skip re-rendering when nothing was renamed.
        return Pair(out, changed)
    }

    /**
     * Same canonicalization for document sections, where the contents entry may sit in paragraphs
     * or bullets.
     */
    fun canonicalizeCampaignSections(sections: List<GenSection>): Pair<List<GenSection>, Boolean> {
        // Paragraph and bullet lists are copied; the table object is passed into the new section
        // as is.
        val out = sections.map { GenSection(it.heading, it.paragraphs.toList(), it.bullets.toList(), it.table) }.toMutableList()
        var changed = false
        val hook = out.indexOfFirst { normalizeStepsTitle(it.heading).isNotEmpty() }
        if (hook >= 0 && out[hook].heading != STEPS_SLIDE_TITLE) {
            out[hook] = out[hook].copy(heading = STEPS_SLIDE_TITLE)
            changed = true
        }
        val toc = out.indexOfFirst { it.heading.contains("content", true) || it.heading.contains("agenda", true) }
        if (toc >= 0 && hook >= 0) {
            val pi = out[toc].paragraphs.indexOfFirst { normalizeStepsTitle(it).isNotEmpty() }
            if (pi >= 0) {
                val next = preserveNumberPrefix(out[toc].paragraphs[pi])
                if (next != out[toc].paragraphs[pi]) {
                    val paragraphs = out[toc].paragraphs.toMutableList()
                    paragraphs[pi] = next
                    out[toc] = out[toc].copy(paragraphs = paragraphs)
                    changed = true
                }
            } else {
                val bi = out[toc].bullets.indexOfFirst { normalizeStepsTitle(it).isNotEmpty() }
                if (bi >= 0) {
                    val next = preserveNumberPrefix(out[toc].bullets[bi])
                    if (next != out[toc].bullets[bi]) {
                        val bullets = out[toc].bullets.toMutableList()
                        bullets[bi] = next
                        out[toc] = out[toc].copy(bullets = bullets)
                        changed = true
                    }
                }
            }
        }
        return Pair(out, changed)
    }

    private fun preserveNumberPrefix(entry: String): String {
        // Matches optional leading space, digits, optional space, "." or ")" and following space,
        // e.g. "  2) "; with no number the prefix is "" and the result is just "Steps Taken".
        val m = Regex("""^(\s*\d+\s*[.)]\s*)""").find(entry)
        val prefix = m?.groupValues?.getOrNull(1) ?: ""
        return prefix + STEPS_SLIDE_TITLE
    }

    /**
     * A leading "N." or "N)" and a trailing dash-and-number are removed, so "3. Overview — 4"
     * becomes "Overview".
     */
    fun stripContentsEntry(entry: String): String =
        entry.trim()
            .replace(Regex("""^\d+[.)]\s*"""), "")
            .replace(Regex("""\s*[—–-]\s*\d+\s*$"""), "")
            .trim()

    /** MODEL-LEVEL density — the rules a deck can violate before layout. */
    fun densityModelIssues(
        doc: GenDocument,
        projectName: String? = null,
        dateStr: String? = null,
    ): List<DensityIssue> {
        // Checks run in order (title, project, date, contents, steps, thin descriptions), and all
        // faults are collected rather than stopping at the first.
        val faults = mutableListOf<DensityIssue>()
        if (doc.title.trim().isEmpty()) {
            faults += DensityIssue("density-title-blank", "the deck has no title — the title slide cannot carry a project or a date")
        }
        // A null project means "not checked"; only an explicitly given but blank name is a fault.
        // The date below follows the same rule.
        if (projectName != null && projectName.trim().isEmpty()) {
            faults += DensityIssue("density-title-no-project", "the title slide carries no project name — pass the project the instruction names")
        }
        if (dateStr != null && dateStr.trim().isEmpty()) {
            faults += DensityIssue("density-title-no-date", "the title slide carries no date — the date from the instruction/project is missing")
        }
        // Explicit slides win; otherwise slides are derived from the document through
        // DocGen.asSlides, and with none the title faults alone are returned.
        val rendered = if (doc.slides.isNotEmpty()) doc.slides else DocGen.asSlides(doc)
        if (rendered.isEmpty()) return faults
        val tocIdx = rendered.indexOfFirst { it.title.contains("content", true) || it.title.contains("agenda", true) }
        if (tocIdx >= 0) {
            // Entries are stripped of "N." prefixes and "— N" suffixes so they compare with bare
            // slide titles; entries that strip to "" are dropped.
            val entries = rendered[tocIdx].bullets.map { stripContentsEntry(it) }.filter { it.isNotEmpty() }
            // Titles and bullets of every slide except the contents slide, lowercased, so matching
            // ignores case.
            val otherTitles = rendered.filterIndexed { i, _ -> i != tocIdx }
                .map { it.title.trim().lowercase() }.toSet()
            val otherBullets = rendered.filterIndexed { i, _ -> i != tocIdx }
                .flatMap { it.bullets.map { b -> stripContentsEntry(b).lowercase() } }.toSet()
            for (entry in entries) {
                val key = entry.lowercase()
                // An entry passes if it equals another slide's title or any stripped bullet, so
                // "Pricing" passes when a slide has a "Pricing" bullet; steps-like entries are
                // left to the check below.
                if (key !in otherTitles && key !in otherBullets && normalizeStepsTitle(entry).isEmpty()) {
                    faults += DensityIssue("density-contents-mismatch", "Contents lists \"$entry\" but no slide carries that title")
                }
            }
            // The first entry that reads as a steps heading is taken as the steps entry.
            val stepsEntry = entries.firstOrNull { normalizeStepsTitle(it).isNotEmpty() }
            if (stepsEntry != null) {
                // The contents slide itself is excluded, so a contents bullet cannot count as the
                // steps slide.
                val stepsIdx = rendered.indices.firstOrNull { i ->
                    i != tocIdx && normalizeStepsTitle(rendered[i].title).isNotEmpty()
                } ?: -1
                if (stepsIdx < 0) {
                    faults += DensityIssue("density-steps-missing", "Contents lists \"$stepsEntry\" but the deck has no Steps Taken overview slide")
                } else if (rendered[stepsIdx].title != STEPS_SLIDE_TITLE) {
                    faults += DensityIssue("density-steps-title-mismatch", "Contents lists \"$stepsEntry\" but the steps slide is titled \"${rendered[stepsIdx].title}\" — the binding name is \"$STEPS_SLIDE_TITLE\"")
                }
            }
        }
        // Contents or agenda slides and bullet-less slides are skipped; each other slide's bullets
        // are measured as a description box.
        for ((i, slide) in rendered.withIndex()) {
            if (i == tocIdx || slide.title.contains("content", true) || slide.title.contains("agenda", true)) continue
            if (slide.bullets.isEmpty()) continue
            // Each bullet becomes an 18pt line with 6pt after and the default 1.2 line factor, so
            // one unwrapped bullet is 27.6pt tall.
            val innerLines = slide.bullets.map { DensityLine(it, 18.0, afterPt = 6.0) }
            val neededPt = MODEL_DESC_LABEL_H_PT + textHeightPt(innerLines, MODEL_DESC_INNER_W_PT)
            // Worked numbers: 6 one-line bullets give 22.8 + 6 × 27.6 = 188.4pt, and 188.4 /
            // 376.88 ≈ 0.4999 is flagged; 7 give 215.8pt, about 57%, and pass.
            val fill = neededPt / MODEL_DESC_INNER_H_PT
            if (fill < MIN_FILL) {
                faults += DensityIssue("density-desc-thin", "slide ${i + 1} \"${slide.title.ifBlank { "(untitled)" }}\" — its description fills only ${(fill * 100).toInt()}% of its box (under the ${(MIN_FILL * 100).toInt()}% floor)")
            }
        }
        return faults
    }

    /**
     * Sums the heights of the lines in order; a blank line adds only its spacing, and the width is
     * clamped to at least 1pt before wrapping.
     */
    fun textHeightPt(lines: List<DensityLine>, innerWPt: Double): Double {
        var h = 0.0
        for (ln in lines) {
            if (ln.text.trim().isEmpty()) {
                h += ln.beforePt + ln.afterPt
            } else {
                val wrap = OverflowMeasure.wrapTextPt(ln.text, ln.sizePt, max(1.0, innerWPt), bold = ln.bold, typeface = ln.typeface)
                h += wrap.lines.size * ln.sizePt * ln.lineFactor + ln.beforePt + ln.afterPt
            }
        }
        return h
    }

    fun adaptiveBoxHeightEmu(neededPt: Double, maxEmu: Long, minFrac: Double = ROW_MIN_FRAC): Long {
        // ceil rounds up to whole EMU, then padding and insets are added: 100pt gives 1,270,000 +
        // 228,600 + 91,440 = 1,590,040 EMU.
        val needed = ceil(neededPt * EMU_PER_PT).toLong() + BOX_PAD_EMU + TEXT_INSETS_EMU
        // Clamped to [maxEmu × minFrac, maxEmu]: with maxEmu 4,000,000 and 0.55, the 1,590,040
        // above rises to 2,200,000; a minFrac above 1 lets the floor exceed maxEmu.
        return max((maxEmu * minFrac).toLong(), min(maxEmu, needed))
    }

    /**
     * Centres the box vertically in the body: y 1,000,000, body 4,000,000 and box 2,200,000 give
     * 1,900,000; Long division truncates odd halves, and a box taller than the body starts above
     * it.
     */
    fun adaptiveBoxY(bodyYEmu: Long, bodyHEmu: Long, boxHEmu: Long): Long =
        bodyYEmu + (bodyHEmu - boxHEmu) / 2

    // ─────────────────────────────────────────────────────────
    // RENDERED-XML GATE — measures the rendered PPTX bytes.
    // ─────────────────────────────────────────────────────────

    data class ParsedPara(
        val runs: List<DensityLine>,
        val text: String,
        val marL: Double,
        val indent: Double,
        val lineFactor: Double,
        val lineExactPt: Double,
        val beforePt: Double,
        val afterPt: Double,
        val lineHeightPt: Double,
        val maxSize: Double,
        val breaks: Int,
    )

    /**
     * kind is "text" or "photo"; x, y, w and h are slide EMU after group transforms, and inner
     * sizes are points after insets (for photos, the full size with no paragraphs).
     */
    data class ParsedShape(
        val name: String,
        val kind: String,
        val xEmu: Double,
        val yEmu: Double,
        val wEmu: Double,
        val hEmu: Double,
        val innerWPt: Double,
        val innerHPt: Double,
        val paras: List<ParsedPara>,
        val text: String,
        val hasAutofit: Boolean,
    ) {
        /**
         * Height the text needs in points; an empty paragraph without line breaks contributes only
         * its before and after spacing.
         */
        fun neededPt(): Double = paras.sumOf { p ->
            if (p.text.trim().isEmpty() && p.breaks == 0) return@sumOf p.beforePt + p.afterPt
            val bulletIndentPt = p.marL + p.indent
            val continuationWrapPt = p.marL
            // Wraps at the narrower of the first-line width (marL + indent) and the continuation
            // width (marL): inner 300pt, marL 20pt and indent -20pt give min(300, 280) = 280pt.
            val wrapWidthPt = min(max(1.0, innerWPt - bulletIndentPt), max(1.0, innerWPt - continuationWrapPt))
            // One wrap per paragraph: bold if any run is bold, the first run's typeface, and the
            // largest run size from parseParas.
            val bold = p.runs.any { r -> r.bold }
            val typeface = p.runs.firstOrNull()?.typeface ?: "Calibri"
            val wrap = OverflowMeasure.wrapTextPt(p.text, p.maxSize, wrapWidthPt, bold = bold, typeface = typeface)
            (wrap.lines.size + p.breaks) * p.lineHeightPt + p.beforePt + p.afterPt
        }

        /**
         * Needed over available height, capped at 1; a box with no height counts as empty rather
         * than dividing by zero.
         */
        fun localFill(): Double = if (innerHPt <= 0) 0.0 else min(neededPt() / innerHPt, 1.0)
    }

    /**
     * Per-slide parse result that gateDensity builds before the checks; index is the slide's
     * position in the sorted part list.
     */
    private data class SlideMeasure(
        val index: Int,
        val title: String,
        val shapes: List<ParsedShape>,
        val cover: Double,
        val exempt: String,
    )

    /**
     * Collects text shapes and pictures from a slide, recursing into groups so nested shapes get
     * slide-level EMU coordinates.
     */
    private fun parseSlideShapes(slideXml: String): List<ParsedShape> {
        val out = mutableListOf<ParsedShape>()
        fun walk(xml: String, tx: Tx) {
            // balancedSpans returns only outermost spans, so these are the groups directly at this
            // level, each span covering any nested groups.
            val grpSpans = balancedSpans(xml, "p:grpSp")
            // A shape inside a group is skipped here and is reached instead by the recursive walk
            // with that group's transform.
            fun insideGroup(start: Int): Boolean = grpSpans.any { start >= it.start && start < it.end }
            // Shapes lacking spPr, txBody, an a:off or an a:ext in the exact attribute order these
            // patterns expect are silently left out of every measure.
            for (sp in balancedSpans(xml, "p:sp")) {
                if (insideGroup(sp.start)) continue
                val spPr = Regex("<p:spPr>[\\s\\S]*?</p:spPr>").find(sp.xml)?.value ?: continue
                val txBody = Regex("<p:txBody>[\\s\\S]*?</p:txBody>").find(sp.xml)?.value ?: continue
                val off = Regex("""<a:off x="(-?\d+)" y="(-?\d+)"/>""").find(spPr) ?: continue
                val ext = Regex("""<a:ext cx="(\d+)" cy="(\d+)"/>""").find(spPr) ?: continue
                // Maps child coordinates to the slide: parent origin plus (offset - child origin)
                // × scale; at the root this is the offset itself.
                val x = tx.x + (off.groupValues[1].toDouble() - tx.chX) * tx.sx
                val y = tx.y + (off.groupValues[2].toDouble() - tx.chY) * tx.sy
                val w = ext.groupValues[1].toDouble() * tx.sx
                val h = ext.groupValues[2].toDouble() * tx.sy
                // The cNvPr name identifies the box for every later check, and it falls back to
                // "shape" when absent.
                val name = attr(Regex("<p:cNvPr[^>]*>").find(sp.xml)?.value ?: "", "name").ifEmpty { "shape" }
                val insetsMatch = Regex("<a:bodyPr[^>]*>").find(txBody)?.value ?: ""
                // Missing insets use the OOXML defaults of 91440 EMU (7.2pt) left and right and
                // 45720 EMU (3.6pt) top and bottom.
                val lIns = numAttr(insetsMatch, "lIns", 91440.0) / EMU_PER_PT
                val rIns = numAttr(insetsMatch, "rIns", 91440.0) / EMU_PER_PT
                val tIns = numAttr(insetsMatch, "tIns", 45720.0) / EMU_PER_PT
                val bIns = numAttr(insetsMatch, "bIns", 45720.0) / EMU_PER_PT
                // A 4,572,000 EMU-wide box (360pt) with default insets has 360 - 14.4 = 345.6pt
                // inner width; both inner sizes are clamped to at least 1pt.
                val innerW = max(1.0, w / EMU_PER_PT - lIns - rIns)
                val innerH = max(1.0, h / EMU_PER_PT - tIns - bIns)
                // 18pt is the size used when neither the run nor the paragraph defaults give one.
                val paras = parseParas(txBody, 18.0)
                val hasAutofit = Regex("<a:normAutofit[\\s/>]").containsMatchIn(txBody)
                // text joins each paragraph's runs with "\n"; <a:br/> breaks do not appear in it
                // but are counted per paragraph for neededPt.
                out += ParsedShape(name, "text", x, y, w, h, innerW, innerH, paras, paras.joinToString("\n") { p -> p.runs.joinToString("") { it.text } }, hasAutofit)
            }
            // Pictures carry no text; their full area later counts toward slide cover.
            for (ph in balancedSpans(xml, "p:pic")) {
                if (insideGroup(ph.start)) continue
                val spPr = Regex("<p:spPr>[\\s\\S]*?</p:spPr>").find(ph.xml)?.value ?: continue
                val off = Regex("""<a:off x="(-?\d+)" y="(-?\d+)"/>""").find(spPr) ?: continue
                val ext = Regex("""<a:ext cx="(\d+)" cy="(\d+)"/>""").find(spPr) ?: continue
                val x = tx.x + (off.groupValues[1].toDouble() - tx.chX) * tx.sx
                val y = tx.y + (off.groupValues[2].toDouble() - tx.chY) * tx.sy
                val w = ext.groupValues[1].toDouble() * tx.sx
                val h = ext.groupValues[2].toDouble() * tx.sy
                val name = attr(Regex("<p:cNvPr[^>]*>").find(ph.xml)?.value ?: "", "name").ifEmpty { "photo" }
                out += ParsedShape(name, "photo", x, y, w, h, w / EMU_PER_PT, h / EMU_PER_PT, emptyList(), "", hasAutofit = false)
            }
            // Each group's scale compounds its parent's: ext 2,000,000 over chExt 4,000,000 halves
            // child sizes and offsets.
            for (gr in grpSpans) {
                val grXfrm = Regex("<a:xfrm>[\\s\\S]*?</a:xfrm>").find(gr.xml)?.value ?: continue
                val off = Regex("""<a:off x="(-?\d+)" y="(-?\d+)"/>""").find(grXfrm) ?: continue
                val ext = Regex("""<a:ext cx="(\d+)" cy="(\d+)"/>""").find(grXfrm) ?: continue
                val chOff = Regex("""<a:chOff x="(-?\d+)" y="(-?\d+)"/>""").find(grXfrm) ?: continue
                val chExt = Regex("""<a:chExt cx="(\d+)" cy="(\d+)"/>""").find(grXfrm) ?: continue
                val sx = tx.sx * ext.groupValues[1].toDouble() / chExt.groupValues[1].toDouble()
                val sy = tx.sy * ext.groupValues[2].toDouble() / chExt.groupValues[2].toDouble()
                // The inner XML drops the opening tag and the last 10 characters, the length of
                // "</p:grpSp>"; spans too short for that are skipped.
                val openEnd = gr.xml.indexOf('>') + 1
                if (openEnd <= 0 || gr.xml.length < openEnd + 10) continue
                val inner = gr.xml.substring(openEnd, gr.xml.length - 10) // drop </p:grpSp>
                // The group's own offset is mapped through the parent transform, and its chOff
                // becomes the origin its children's offsets are measured from.
                walk(inner, Tx(
                    x = tx.x + (off.groupValues[1].toDouble() - tx.chX) * tx.sx,
                    y = tx.y + (off.groupValues[2].toDouble() - tx.chY) * tx.sy,
                    chX = chOff.groupValues[1].toDouble(),
                    chY = chOff.groupValues[2].toDouble(),
                    sx = sx,
                    sy = sy,
                ))
            }
        }
        /**
         * Root transform: no offset, no child origin, scale 1.
         */
        walk(slideXml, Tx(0.0, 0.0, 0.0, 0.0, 1.0, 1.0))
        return out
    }

    private fun parseParas(txBodyXml: String, fallbackPt: Double): List<ParsedPara> =
        balancedSpans(txBodyXml, "a:p").map { pm ->
            val pPr = Regex("<a:pPr[^>]*>").find(pm.xml)?.value ?: ""
            val defRPr = Regex("<a:defRPr[^>]*>").find(pm.xml)?.value ?: ""
            val defaultSizePt = if (defRPr.isNotEmpty()) numAttr(defRPr, "sz", 0.0) / 100.0 else 0.0
            // Bold is detected as the literal ` b="1"` inside the tag.
            val defaultBold = Regex(" b=\"1\"").containsMatchIn(defRPr)
            val defaultTypeface = Regex("""<a:latin[^>]*typeface="([^"]*)"""").find(defRPr)?.groupValues?.get(1) ?: ""
            val runs = mutableListOf<DensityLine>()
            // Run size precedence is the run's sz, then the paragraph defRPr size, then
            // fallbackPt.
            fun addRun(rxml: String) {
                val rPr = Regex("<a:rPr[^>]*>").find(rxml)?.value ?: ""
                val latin = Regex("""<a:latin[^>]*typeface="([^"]*)"""").find(rPr)
                val tMatch = Regex("<a:t[^>]*>([^<]*)</a:t>").find(rxml)
                var runSizePt = defaultSizePt
                if (rPr.isNotEmpty() && attr(rPr, "sz").isNotEmpty()) runSizePt = numAttr(rPr, "sz", 0.0) / 100.0
                else if (runSizePt == 0.0) runSizePt = fallbackPt
                val runBold = Regex(" b=\"1\"").containsMatchIn(rPr) || defaultBold
                // Typeface precedence is the run's latin typeface, then defRPr's, then Calibri.
                val runTypeface = latin?.groupValues?.get(1) ?: defaultTypeface.ifEmpty { "Calibri" }
                // Only the first a:t of the run is read and unescaped; a run without one
                // contributes "".
                val text = tMatch?.let { unesc(it.groupValues[1]) } ?: ""
                runs += DensityLine(text, if (runSizePt != 0.0) runSizePt else fallbackPt, runBold, runTypeface)
            }
            // All a:r runs are collected before all a:fld fields, so in the joined text any field
            // text comes after the run text.
            for (rm in balancedSpans(pm.xml, "a:r")) addRun(rm.xml)
            for (fm in balancedSpans(pm.xml, "a:fld")) addRun(fm.xml)
            val breaks = Regex("<a:br\\s*/>").findAll(pm.xml).count()
            val marL = numAttr(pPr, "marL", 0.0) / EMU_PER_PT
            val indent = numAttr(pPr, "indent", 0.0) / EMU_PER_PT
            // spcPct val is in thousandths of a percent, so 100000 gives factor 1.0; spcPts val is
            // in hundredths of a point, so 2400 is an exact 24pt; a percentage wins when both are
            // present.
            val lnSpcMatch = Regex("<a:lnSpc>[\\s\\S]*?</a:lnSpc>").find(pm.xml)
            var lineFactor = 1.2
            var lineExactPt = 0.0
            if (lnSpcMatch != null) {
                val pct = Regex("""<a:spcPct val="(\d+)"""").find(lnSpcMatch.value)
                val pts = Regex("""<a:spcPts val="(\d+)"""").find(lnSpcMatch.value)
                if (pct != null) lineFactor = pct.groupValues[1].toInt() / 100000.0
                else if (pts != null) lineExactPt = pts.groupValues[1].toInt() / 100.0
            }
            // Largest run size, else the defRPr size, else fallbackPt; this size sets both the
            // wrap and the line height.
            val maxSize = runs.maxOfOrNull { it.sizePt } ?: if (defaultSizePt != 0.0) defaultSizePt else fallbackPt
            // Before and after spacing; unlike line spacing, points win over a percentage, and
            // spcPct 50000 with a 20pt largest run gives 10pt.
            fun spc(kind: String): Double {
                val m = Regex("<a:$kind>[\\s\\S]*?</a:$kind>").find(pm.xml) ?: return 0.0
                val pctMatch = Regex("""<a:spcPct val="(\d+)"""").find(m.value)
                val ptsMatch = Regex("""<a:spcPts val="(\d+)"""").find(m.value)
                if (ptsMatch != null) return ptsMatch.groupValues[1].toInt() / 100.0
                if (pctMatch != null) return pctMatch.groupValues[1].toInt() / 100000.0 * (runs.maxOfOrNull { it.sizePt } ?: fallbackPt)
                return 0.0
            }
            // Line height is the exact points when set, else maxSize × lineFactor, e.g. 18 × 1.2 =
            // 21.6pt.
            ParsedPara(runs, runs.joinToString("") { it.text }, marL, indent, lineFactor, lineExactPt, spc("spcBef"), spc("spcAft"), if (lineExactPt != 0.0) lineExactPt else maxSize * lineFactor, maxSize, breaks)
        }

    /**
     * Group transform: x and y are the group origin in slide EMU, chX and chY the child coordinate
     * origin, and sx and sy the accumulated scales.
     */
    private data class Tx(val x: Double, val y: Double, val chX: Double, val chY: Double, val sx: Double, val sy: Double)

    // ── tiny regex-based XML scanners ──

    private data class XmlSpan(val start: Int, val end: Int, val xml: String)

    /**
     * Balanced-aware span scanner: a self-closing `<tag …/>` is its own span; an
     * open tag is closed by its MATCHING close tag counted by depth, so a paragraph
     * containing nested runs/fields closes at the right `</a:p>`.
     */
    private fun balancedSpans(xml: String, tag: String): List<XmlSpan> {
        /**
         * Returns outermost elements only: after a span closes, the search resumes past it, so
         * same-tag elements nested inside are never separate spans.
         */
        val out = mutableListOf<XmlSpan>()
        // Tag-aware opener: `<a:p` must not match `<a:pPr`, `<p:sp` not `<p:spPr`.
        val openRe = Regex("<$tag(?=[\\s/>])[^>]*>")
        val closeStr = "</$tag>"
        var open = openRe.find(xml)
        while (open != null) {
            val start = open.range.first
            // A self-closing opener is its own span, and nothing nests in it.
            if (open.value.endsWith("/>")) {
                out += XmlSpan(start, open.range.last + 1, open.value)
                open = openRe.find(xml, open.range.last + 1)
                continue
            }
            var depth = 1
            var cursor = open.range.last + 1
            val nestRe = Regex("<$tag(?=[\\s/>])")
            while (depth > 0) {
                // With no closing tag left, the span runs to the end of the input.
                val nextClose = xml.indexOf(closeStr, cursor)
                if (nextClose < 0) { cursor = xml.length; break }
                val nextOpenMatch = nestRe.find(xml, cursor)
                val nextOpen = nextOpenMatch?.range?.first ?: -1
                // An opener before the next close deepens the nesting unless it ends in "/>";
                // otherwise the close reduces depth and the scan moves past it.
                if (nextOpen in 0 until nextClose) {
                    val gt = xml.indexOf('>', nextOpen)
                    if (gt < 0) { cursor = xml.length; break }
                    if (xml[gt - 1] != '/') depth++ // nested open (not self-closing)
                    cursor = gt + 1
                } else {
                    depth--
                    cursor = nextClose + closeStr.length
                }
            }
            // end is exclusive, so start until end covers the element from its opening "<" through
            // its matching close.
            out += XmlSpan(start, cursor, xml.substring(start, cursor))
            open = openRe.find(xml, cursor)
        }
        return out
    }

    /**
     * Value of the first name="…" in the string, or "" when absent.
     */
    private fun attr(xml: String, name: String): String =
        Regex("""$name\s*=\s*"([^"]*)"""").find(xml)?.groupValues?.get(1) ?: ""

    /**
     * Falls back to def both when the attribute is absent and when its value does not parse as a
     * number.
     */
    private fun numAttr(xml: String, name: String, def: Double): Double {
        val v = attr(xml, name)
        return if (v.isEmpty()) def else v.toDoubleOrNull() ?: def
    }

    /**
     * Numeric entities are decoded first, then named ones, with &amp; last, so "&amp;lt;" becomes
     * the literal "&lt;" rather than "<".
     */
    private fun unesc(s: String): String = s
        .replace(Regex("&#(\\d+);")) { it.groupValues[1].toInt().toChar().toString() }
        .replace(Regex("&#x([0-9a-fA-F]+);")) { it.groupValues[1].toInt(16).toChar().toString() }
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&apos;", "'").replace("&amp;", "&")

    /** THE GATE. Measures the slides of a rendered pptx. */
    fun gateDensity(bytes: ByteArray, kind: String, opts: DensityOpts = DensityOpts()): DensityResult {
        // kind is lowercased; any kind but pptx returns ok with skipped set, since only PPTX bytes
        // carry slide geometry here.
        val k = kind.lowercase()
        if (k != "pptx") {
            return DensityResult(true, k, emptyList(), skipped = true, skipReason = "density is measured on the rendered PPTX (text extent vs box); a ${k.ifEmpty { "file" }} has no measurable slide geometry in its bytes — the R2/R4 render read is its density proof")
        }
        val parts: Map<String, ByteArray>
        try {
            // Any exception while unzipping becomes a single failing issue, with the message cut
            // to 120 characters.
            parts = OverflowMeasure.unzipParts(bytes)
        } catch (e: Exception) {
            return DensityResult(false, k, listOf(DensityIssue("density-unreadable", "the deck could not be read for the density check: ${(e.message ?: "unreadable bytes").take(120)}")))
        }
        // Sorted by slide number, not by string, so slide10.xml follows slide9.xml; the folder
        // path has no digits, so the first number found is the slide number.
        val slideParts = parts.keys.filter { it.matches(Regex("^ppt/slides/slide\\d+\\.xml$")) }.sortedBy {
            Regex("(\\d+)").find(it)!!.groupValues[1].toInt()
        }
        // A package with no slide parts fails as unreadable instead of passing vacuously.
        if (slideParts.isEmpty()) {
            return DensityResult(false, k, listOf(DensityIssue("density-unreadable", "the deck could not be read for the density check: the presentation has no slides")))
        }
        // Mutable because fillFor removes each declaration it uses.
        val declaredFills = OverflowMeasure.pptxShapeFills(bytes).toMutableList()
        val presXml = parts["ppt/presentation.xml"]?.toString(Charsets.UTF_8)
        val sldSz = presXml?.let { Regex("<p:sldSz[^>]*>").find(it)?.value }
        // Slide size comes from sldSz in presentation.xml, falling back to 12192000 × 6858000 EMU.
        val slideW = sldSz?.let { numAttr(it, "cx", 12192000.0) } ?: 12192000.0
        val slideH = sldSz?.let { numAttr(it, "cy", 6858000.0) } ?: 6858000.0
        val slideArea = slideW * slideH
        // "catalog" switches the title-slide contract and turns off the contents check; any other
        // titleKind uses the deck rules.
        val isCatalog = opts.titleKind == "catalog"

        // index counts positions in the sorted list starting at 1, so slide1.xml and slide3.xml
        // become slides 1 and 2.
        val slides = slideParts.mapIndexedNotNull { i, partName ->
            val index = i + 1
            val partBytes = parts[partName] ?: return@mapIndexedNotNull null
            val shapes = parseSlideShapes(partBytes.toString(Charsets.UTF_8))
            // Title shape precedence is "Title", then "Campaign Section Title", then "Campaign
            // Title"; the title is the first line of its trimmed text.
            val titleShape = shapes.firstOrNull { it.name == "Title" }
                ?: shapes.firstOrNull { it.name == "Campaign Section Title" }
                ?: shapes.firstOrNull { it.name == "Campaign Title" }
            val title = titleShape?.text?.trim()?.split("\n")?.firstOrNull() ?: ""
            // Cover adds photo areas in full and, for text boxes, inner width × the text height
            // capped at the box; overlaps are added rather than merged.
            var coveredEmu = 0.0
            for (s in shapes) {
                if (s.kind == "photo") { coveredEmu += s.wEmu * s.hEmu; continue }
                if (s.text.isBlank()) continue
                // Example: inner 300pt wide, needing 100pt in a 200pt box, adds 300 × 100 pt²,
                // converted to EMU², to the covered area.
                coveredEmu += s.innerWPt * EMU_PER_PT * (min(s.neededPt(), s.innerHPt) * EMU_PER_PT)
            }
            // Fraction of slide area covered.
            val cover = if (slideArea > 0) coveredEmu / slideArea else 0.0
            val tlc = title.lowercase()
            val shapeNames = shapes.map { it.name }.toSet()
            // Exemptions by shape name are checked before those by title, and any non-empty reason
            // removes the slide from the per-slide floors.
            val exempt = when {
                "Cover" in shapeNames -> "cover page: a title block by design"
                "Divider" in shapeNames -> "part divider: a title by design"
                "Back" in shapeNames -> "back cover: contact block by design"
                "notes" in tlc -> "notes page: ruled lines for handwriting, white space is its purpose"
                // Only a title exactly "style index" (any case) is exempt here, while "notes"
                // exempts any title that contains it.
                tlc == "style index" -> "style index: a 19-thumbnail grid, density by count not ink area"
                else -> ""
            }
            SlideMeasure(index, title, shapes, cover, exempt)
        }

        val faults = mutableListOf<DensityIssue>()
        val perSlide = mutableListOf<SlideDensity>()
        // Accepts day, word and four-digit year; ISO year-month-day; or day/month/four-digit year.
        val dateRe = "\\d{1,2}\\s+\\w+\\s+\\d{4}|\\d{4}-\\d{2}-\\d{2}|\\d{1,2}/\\d{1,2}/\\d{4}".toRegex()

        // SLIDE 1 title-slide contract per titleKind.
        val first = slides.firstOrNull()
        // Slide 1 is held to the title-slide contract and skipped by the per-slide floors later.
        if (first != null) {
            // All text boxes on slide 1, so the project or date may appear in any of them.
            val allText = first.shapes.filter { it.kind == "text" }.joinToString("\n") { it.text }
            if (isCatalog) {
                // With no business given, the literal "[SALON NAME]" is what the cover must
                // contain.
                val businessName = (opts.business ?: "[SALON NAME]").trim()
                // An empty edition is not checked.
                val editionDate = (opts.edition ?: "").trim()
                if (businessName.isNotEmpty() && !allText.contains(businessName)) {
                    faults += DensityIssue("density-title-no-project", "the catalog cover does not carry the business name \"$businessName\"")
                }
                if (editionDate.isNotEmpty() && !allText.contains(editionDate)) {
                    faults += DensityIssue("density-title-no-date", "the catalog cover does not carry the edition \"$editionDate\"")
                }
            } else {
                val project = opts.project?.trim() ?: ""
                val date = opts.date?.trim() ?: ""
                // A given but blank project is a fault; a given project must appear verbatim; with
                // none given, only a blank title is flagged.
                if (opts.project != null) {
                    if (project.isEmpty()) faults += DensityIssue("density-title-no-project", "the title slide carries no project name (no project was given to check against)")
                    else if (!allText.contains(project)) faults += DensityIssue("density-title-no-project", "the title slide does not carry the project \"$project\"")
                } else if (first.title.isBlank()) {
                    faults += DensityIssue("density-title-blank", "the title slide carries no title")
                }
                if (opts.date != null) {
                    if (date.isEmpty()) faults += DensityIssue("density-title-no-date", "the title slide carries no date (no date was given to check against)")
                    else if (!allText.contains(date) && !dateRe.containsMatchIn(allText)) {
                        faults += DensityIssue("density-title-no-date", "the title slide does not carry the date \"$date\"")
                    }
                }
            }
            val titleTxt = first.shapes.firstOrNull { it.name == "Title" || it.name == "Campaign Title" }
            // Flags any title starting with one or two digits then a space, slash or dash, e.g.
            // "12-…".
            if (titleTxt != null && Regex("^\\d{1,2}[\\s/-]").containsMatchIn(titleTxt.text.trim())) {
                faults += DensityIssue("density-title-date-only", "the title slide's title is a bare date, not the deck title")
            }
            // The Body meta block, else the catalog's Cover text block, must be
            // half filled; without either, the slide cover is measured.
            val meta = first.shapes.firstOrNull { it.name == "Body" && !it.text.isBlank() }
            val catalogTextBlock = first.shapes.firstOrNull { it.name == "Cover" && !it.text.isBlank() }
            if (meta != null) {
                // The fill comes from a matching declared fill when there is one, else from this
                // shape's own measure.
                val mf = fillFor(declaredFills, 1, meta)
                if (mf < MIN_FILL) faults += DensityIssue("density-title-mostly-white", "the title slide's meta block is only ${(mf * 100).toInt()}% filled (under the ${(MIN_FILL * 100).toInt()}% floor) — mostly white space")
            } else if (catalogTextBlock != null) {
                val cf = fillFor(declaredFills, 1, catalogTextBlock)
                if (cf < MIN_FILL) faults += DensityIssue("density-title-mostly-white", "the catalog cover's text block is only ${(cf * 100).toInt()}% filled (under the ${(MIN_FILL * 100).toInt()}% floor) — mostly white space")
            } else if (first.shapes.none { it.name == "Campaign Title" } && first.cover < TITLE_MIN_COVER) {
                faults += DensityIssue("density-title-mostly-white", "the title slide covers only ${(first.cover * 100).toInt()}% of the slide (under the ${(TITLE_MIN_COVER * 100).toInt()}% floor) — mostly white space")
            }
        }

        // Contents ↔ body; the steps heading is ONE name — "Steps Taken".
        if (!isCatalog) {
            // Same contents test as the model check, but applied to the rendered first-line
            // titles.
            val toc = slides.firstOrNull { it.title.contains("content", true) || it.title.contains("agenda", true) }
            if (toc != null) {
                // Entries are the non-empty lines of the contents slide's Body or Campaign
                // Contents boxes.
                val entries = toc.shapes.filter { it.kind == "text" && (it.name == "Body" || it.name == "Campaign Contents") }
                    .flatMap { s -> s.text.split("\n").map { it.trim() }.filter { it.isNotEmpty() } }
                // "description" and "photos" entries are never required to match a slide.
                val cleaned = entries.map { stripContentsEntry(it) }.filter { it.isNotEmpty() && it.lowercase() != "description" && it.lowercase() != "photos" }
                val others = slides.filter { it != toc }
                val others_titles = others.map { it.title.trim().lowercase() }.toSet()
                // Every line of every text box on other slides counts, so an entry matching any
                // stripped line passes.
                val others_bullets = others.flatMap { s ->
                    s.shapes.filter { it.kind == "text" }.flatMap { it.text.split("\n") }.map { stripContentsEntry(it.trim()).lowercase() }
                }.toSet()
                for (entry in cleaned) {
                    val key = entry.lowercase()
                    if (key !in others_titles && key !in others_bullets && normalizeStepsTitle(entry).isEmpty()) {
                        faults += DensityIssue("density-contents-mismatch", "Contents lists \"$entry\" but no built slide carries that title")
                    }
                }
                val stepsEntry = cleaned.firstOrNull { normalizeStepsTitle(it).isNotEmpty() }
                if (stepsEntry != null) {
                    // The first non-contents slide whose title reads as a steps heading.
                    val stepsSlide = others.firstOrNull { normalizeStepsTitle(it.title).isNotEmpty() }
                    if (stepsSlide == null) {
                        // Accepted when every step heading the instruction named
                        // is the title of a built slide.
                        val builtTitles = others.map { it.title.trim() }.toSet()
                        val instructionNamed =
                            opts.stepHeadings.isNotEmpty() && opts.stepHeadings.all { builtTitles.contains(it.trim()) }
                        if (!instructionNamed) {
                            faults += DensityIssue("density-steps-missing", "Contents lists \"$stepsEntry\" but the built deck has no Steps Taken overview slide")
                        }
                    } else if (stepsSlide.title != STEPS_SLIDE_TITLE) {
                        faults += DensityIssue("density-steps-title-mismatch", "Contents lists \"$stepsEntry\" but the steps slide is titled \"${stepsSlide.title}\" — the binding name is \"$STEPS_SLIDE_TITLE\"")
                    }
                }
            }
        }

        // Per-slide floors: every non-blank prose box must be half filled, and a
        // slide without prose must cover a fifth of the page. Exempt slides and
        // the title slide are skipped.
        for (slide in slides) {
            // Slide 1 and exempt slides are skipped, so exempt slides are absent from perSlide.
            if (slide.exempt.isNotEmpty() || slide.index == 1) continue
            val shapeFills = mutableListOf<NamedFill>()
            var hasProseBody = false
            for (s in slide.shapes) {
                // Only non-blank text boxes named in BODY_SHAPE_NAMES are measured for fill.
                if (s.kind != "text" || s.name !in BODY_SHAPE_NAMES) continue
                if (s.text.isBlank()) continue
                val fill = fillFor(declaredFills, slide.index, s)
                shapeFills += NamedFill(s.name, fill)
                hasProseBody = true
                if (fill < MIN_FILL) faults += DensityIssue("density-desc-underfilled", "slide ${slide.index} \"${slide.title}\" — its ${s.name} box is only ${(fill * 100).toInt()}% filled (under the ${(MIN_FILL * 100).toInt()}% floor)")
            }
            // The cover floor applies only to slides without a measured prose box.
            if (!hasProseBody && slide.cover < MIN_COVER) {
                faults += DensityIssue("density-slide-mostly-white", "slide ${slide.index} \"${slide.title}\" covers only ${(slide.cover * 100).toInt()}% of the slide (under the ${(MIN_COVER * 100).toInt()}% floor) — mostly white space")
            }
            perSlide += SlideDensity(slide.index, slide.title, slide.cover, 1 - slide.cover, slide.exempt, shapeFills)
        }
        // Slide 1 is added at the front with an empty fills list so the report always starts with
        // it.
        if (first != null && perSlide.none { it.index == 1 }) {
            perSlide.add(0, SlideDensity(1, first.title, first.cover, 1 - first.cover, first.exempt, emptyList()))
        }

        val measurements = PptxDensity(slides.size, perSlide)
        // ok only when no check added a fault; measurements are returned either way.
        return if (faults.isEmpty()) {
            DensityResult(true, k, emptyList(), measurements = measurements)
        } else {
            DensityResult(false, k, faults, measurements = measurements)
        }
    }

    /**
     * Fill of a measured shape: the first declared fill with the same slide,
     * name and inner size (within 0.5pt) is used and removed, so repeated box
     * names cannot share one declaration. An autofitted declaration counts as
     * full; without a match the shape's own measured fill is used.
     */
    private fun fillFor(
        decl: MutableList<OverflowMeasure.ShapeFill>,
        slideIndex: Int,
        s: ParsedShape,
    ): Double {
        // A declaration matches on the label "slide N", the exact name, and inner width and height
        // each within 0.5pt.
        val dIdx = decl.indexOfFirst {
            it.slideLabel == "slide $slideIndex" &&
                it.name == s.name &&
                kotlin.math.abs(it.innerWidthPt - s.innerWPt) < 0.5 &&
                kotlin.math.abs(it.innerHeightPt - s.innerHPt) < 0.5
        }
        // With no declaration, the shape's own capped measure is used.
        if (dIdx < 0) return s.localFill()
        val d = decl.removeAt(dIdx)
        // A non-null autofitScale counts as full; otherwise the declared fraction is capped at 1.
        return if (d.autofitScale != null) 1.0 else min(d.fillFraction, 1.0)
    }

    /** User-facing phrasing of the first density fault. */
    fun densityFailureMessage(result: DensityResult): String {
        // An empty issue list gives an empty message.
        val first = result.issues.firstOrNull() ?: return ""
        // With 3 issues this reads " (2 more density faults — see the full list)"; with 2 it reads
        // "1 more density fault", without the plural.
        val more = if (result.issues.size > 1) " (${result.issues.size - 1} more density fault${if (result.issues.size > 2) "s" else ""} — see the full list)" else ""
        return "The deck is too thin to send as it stands: ${first.detail}$more — it needs fuller descriptions or a tighter layout before it goes to the client."
    }

    /**
     * Options for gateDensity: project and date are checked only when non-null, and business and
     * edition only when titleKind is "catalog".
     */
    data class DensityOpts(
        val project: String? = null,
        val date: String? = null,
        val titleKind: String = "deck",
        val business: String? = null,
        val edition: String? = null,
        /** The instruction's literal step headings (e.g. "Steps We Have Taken");
         *  when all of them are built slide titles, a Contents steps entry
         *  without a Steps Taken slide passes. Optional. */
        val stepHeadings: List<String> = emptyList(),
    )
}
