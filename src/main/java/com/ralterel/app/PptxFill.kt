package com.ralterel.app

import kotlin.math.max
import kotlin.math.min
import java.io.IOException
import kotlin.jvm.internal.Ref
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Fills a PPTX template with generated content: every fillable text slot on the slides
 * (text-bearing shapes on the slide that are not furniture, plus table paragraphs) takes the
 * lines of [contentFor] in order. Covers reading the slide size, testing shapes against slide
 * bounds, parsing group transforms, finding furniture shapes, fonts, autofit, photos and blank
 * slides.
 */
object PptxFill {

    private val SLIDE_RE = Regex("ppt/slides/slide(\\d+)\\.xml")
    // The match is non-greedy and spans newlines, so each match is one whole shape. Match order is
    // the shape index used throughout.
    private val SHAPE_RE = Regex("<p:sp>.*?</p:sp>", RegexOption.DOT_MATCHES_ALL)
    internal val PARA_RE = Regex("<a:p>.*?</a:p>", RegexOption.DOT_MATCHES_ALL)
    internal val TEXT_RE = Regex("<a:t>(.*?)</a:t>")
    internal val OFF_RE = Regex("<a:off x=\"(\\d+)\" y=\"(\\d+)\"/>")
    internal val EXT_RE = Regex("<a:ext cx=\"(\\d+)\" cy=\"(\\d+)\"/>")
    // A picture shape (logo, photo, screenshot) - same `<...>.*?</...>` pattern as SHAPE_RE.
    private val PART_PIC_RE = Regex("<p:pic>.*?</p:pic>", RegexOption.DOT_MATCHES_ALL)
    // The image relationship id a photo's `<a:blip ...r:embed="...">` points at.
    private val PART_EMBED_RE = Regex("r:embed=\"([^\"]+)\"")
    private val PART_REL_RE = Regex("Id=\"([^\"]+)\"[^>]*Target=\"([^\"]+)\"")
    private val GF_RE = Regex("<p:graphicFrame>.*?</p:graphicFrame>", RegexOption.DOT_MATCHES_ALL)
    internal val TC_RE = Regex("<a:tc[^>]*>.*?</a:tc>", RegexOption.DOT_MATCHES_ALL)
    private val CXN_RE = Regex("<p:cxnSp>.*?</p:cxnSp>", RegexOption.DOT_MATCHES_ALL)
    private val MASTER_RE = Regex("ppt/slideMasters/slideMaster\\d+\\.xml")
    private val LAYOUT_RE = Regex("ppt/slideLayouts/slideLayout\\d+\\.xml")
    private val WATERMARK_WORDS = setOf("sample", "watermark", "draft", "specimen")

    /** Read the current slide size from presentation.xml (EMU). Null when missing. */
    fun slideSize(parts: Map<String, ByteArray>): Pair<Long, Long>? {
        val xml = parts["ppt/presentation.xml"]?.toString(Charsets.UTF_8) ?: return null
        val tag = Regex("<p:sldSz[^>]*>").find(xml)?.value ?: return null
        // A missing or non-numeric cx or cy makes the size null.
        val cx = Regex("cx=\"(\\d+)\"").find(tag)?.groupValues?.get(1)?.toLongOrNull()
        val cy = Regex("cy=\"(\\d+)\"").find(tag)?.groupValues?.get(1)?.toLongOrNull()
        return if (cx != null && cy != null) cx to cy else null
    }

    /** True when the shape's own offset/extent lies wholly outside the slide. */
    fun isOffSlide(shapeXml: String, size: Pair<Long, Long>?): Boolean {
        if (size == null) return false
        // Without a size or its own off/ext, a shape is treated as on the slide.
        val off = OFF_RE.find(shapeXml) ?: return false
        val ext = EXT_RE.find(shapeXml) ?: return false
        val x = off.groupValues[1].toLong()
        val y = off.groupValues[2].toLong()
        val cx = ext.groupValues[1].toLong()
        val cy = ext.groupValues[2].toLong()
        // Any partial overlap counts as on the slide. A shape starting exactly at the slide's
        // width or height is off it.
        return x >= size.first || y >= size.second || x + cx <= 0L || y + cy <= 0L
    }

    /** Shape position (EMU) from its own off element, used as a fallback sort key. */
    private fun shapePos(shapeXml: String): Pair<Long, Long>? {
        val off = OFF_RE.find(shapeXml) ?: return null
        return off.groupValues[1].toLong() to off.groupValues[2].toLong()
    }

    /** The numeric capture groups of the first match of [pattern] in [s]; null when there is no match. */
    private fun parseGroupXfrmNum(s: String, pattern: String): List<Long>? =
        Regex(pattern).find(s)?.groupValues?.drop(1)?.mapNotNull { it.toLongOrNull() }

    /** Parses the off/ext and chOff/chExt values of a group's grpSpPr block into a [GroupXfrm]. */
    private fun parseGroupXfrm(prXml: String): GroupXfrm? {
        // Group offsets may be negative, while extents must be unsigned. Any missing element makes
        // the whole transform null.
        val off = parseGroupXfrmNum(prXml, """<a:off x="(-?\d+)" y="(-?\d+)"/>""") ?: return null
        val ext = parseGroupXfrmNum(prXml, """<a:ext cx="(\d+)" cy="(\d+)"/>""") ?: return null
        val chOff = parseGroupXfrmNum(prXml, """<a:chOff x="(-?\d+)" y="(-?\d+)"/>""") ?: return null
        val chExt = parseGroupXfrmNum(prXml, """<a:chExt cx="(\d+)" cy="(\d+)"/>""") ?: return null
        return GroupXfrm(off[0], off[1], ext[0], ext[1], chOff[0], chOff[1], chExt[0], chExt[1])
    }

    /**
     * Collects every top-level-or-nested `<p:grpSp>` on a slide with its open/close offsets and
     * parsed transform, via balanced pair matching (a parallel stack) — nested groups must pair
     * correctly or a shape's real parent group would be wrong.
     */
    private fun groupSpans(xml: String): List<GroupSpan> {
        // The lookahead keeps "<p:grpSpPr>" and similar longer tag names from counting as a group
        // opening.
        val opens = Regex("""<p:grpSp(?=[\s>])""").findAll(xml).map { it.range.first }.toList()
        val closes = Regex("</p:grpSp>").findAll(xml).map { it.range.first }.toList()
        val stack = ArrayDeque<Pair<Int, GroupXfrm>>()
        val spans = mutableListOf<GroupSpan>()
        // Opens and closes merged by offset pair each close with the most recent unclosed open, so
        // nested groups get their own spans.
        for (ev in (opens.map { it to true } + closes.map { it to false }).sortedBy { it.first }) {
            if (ev.second) {
                val s = ev.first
                val a = xml.indexOf("<p:grpSpPr>", s)
                val b = xml.indexOf("</p:grpSpPr>", s)
                val xfrm = (if (a in 0..<b) parseGroupXfrm(xml.substring(a, b)) else null)
                    ?: GroupXfrm(0, 0, 1, 1, 0, 0, 1, 1)
                stack.addLast(s to xfrm)
            } else if (stack.isNotEmpty()) {
                val (s, xfrm) = stack.removeLast()
                // The close tag "</p:grpSp>" is 10 characters long, so end is the exclusive offset
                // just past it. A close with no open on the stack is ignored.
                spans.add(GroupSpan(s, ev.first + 10, xfrm))
            }
        }
        return spans
    }

    /**
     * Composes a shape's position/extent up through every enclosing group's transform
     * (innermost group applied first, outward), so the returned [Rect] is in the slide's own
     * coordinate space. Returns `null` when the shape has no `<a:off>`/`<a:ext>` of its own.
     */
    internal fun slideRect(shapeXml: String, offset: Int, spans: List<GroupSpan>): Rect? {
        val off = OFF_RE.find(shapeXml) ?: return null
        val ext = EXT_RE.find(shapeXml) ?: return null
        var x = off.groupValues[1].toLong()
        var y = off.groupValues[2].toLong()
        var cx = ext.groupValues[1].toLong()
        var cy = ext.groupValues[2].toLong()
        // Only groups strictly enclosing the shape's start offset apply. Sorting by descending
        // start applies the innermost group first.
        for (g in spans.filter { offset > it.start && offset < it.end }.sortedByDescending { it.start }) {
            val t = g.xfrm
            // A zero chExt leaves that axis unscaled, which avoids dividing by zero.
            if (t.chExtCx != 0L) {
                // Multiplying before dividing keeps integer precision. For example, off 1000,
                // chOff 0, ext 2000 and chExt 1000 map child x 100 to 1200 and cx 50 to 100.
                x = t.offX + (x - t.chOffX) * t.extCx / t.chExtCx
                cx = cx * t.extCx / t.chExtCx
            }
            if (t.chExtCy != 0L) {
                y = t.offY + (y - t.chOffY) * t.extCy / t.chExtCy
                cy = cy * t.extCy / t.chExtCy
            }
        }
        return Rect(x, y, cx, cy)
    }

    /** True when an already-group-composed rect lies wholly outside the slide — the
     *  rect-input counterpart of [isOffSlide], used by [slots] instead of the shape's own
     *  uncorrected off/ext directly. */
    internal fun isOffSlideRect(r: Rect, size: Pair<Long, Long>?): Boolean {
        if (size == null) return false
        return r.x >= size.first || r.y >= size.second || r.x + r.cx <= 0L || r.y + r.cy <= 0L
    }

    /** True when two group-composed rects overlap with a strictly positive area. Touching edges
     *  (shared boundary, zero-area overlap) don't count. */
    internal fun overlaps(a: Rect, b: Rect): Boolean {
        // Rects spanning 0..100 and 100..200 give w = 0, so they do not overlap.
        val w = min(a.x + a.cx, b.x + b.cx) - max(a.x, b.x)
        val h = min(a.y + a.cy, b.y + b.cy) - max(a.y, b.y)
        return w > 0L && h > 0L
    }

    /**
     * Shape indices that look like per-slide *furniture* rather than body content: lying wholly
     * on the slide, starting in its bottom 15%, no taller than a tenth of the slide, and carrying
     * between 1 and 100 characters of text. Geometry is composed through enclosing groups.
     */
    internal fun furnitureShapeIndices(xml: String, size: Pair<Long, Long>?): Set<Int> {
        if (size == null) return emptySet()
        val spans = groupSpans(xml)
        val out = HashSet<Int>()
        for ((i, m) in SHAPE_RE.findAll(xml).withIndex()) {
            val r = slideRect(m.value, m.range.first, spans) ?: continue
            // Furniture must lie wholly inside the slide; a shape crossing any edge is never
            // furniture.
            if (r.x < 0L || r.y < 0L || r.x + r.cx > size.first || r.y + r.cy > size.second) continue
            // For a slide height of 6858000, the shape must start at y >= 5829300 and be at most
            // 685800 tall.
            if (r.y < size.second * 85 / 100 || r.cy > size.second * 10 / 100) continue
            val text = TEXT_RE.findAll(m.value).map { it.groupValues[1] }.joinToString("").trim()
            // Length counts the raw <a:t> contents joined without separators, so XML entities
            // count as written.
            if (text.isNotEmpty() && text.length <= 100) out.add(i)
        }
        return out
    }

    /**
     * Every fillable slot on every slide: text-bearing shapes that are on the slide and not
     * furniture, slide by slide, each slide's shapes ordered by position.
     */
    fun slots(parts: Map<String, ByteArray>, readingOrder: Boolean = false): List<Slot> {
        val size = slideSize(parts)
        val slideParts = parts.keys
            .mapNotNull { SLIDE_RE.matchEntire(it)?.groupValues?.get(1)?.toIntOrNull() }
            .distinct().sorted()
        val out = mutableListOf<Slot>()
        for (n in slideParts) {
            val part = "ppt/slides/slide$n.xml"
            val xml = parts[part]?.toString(Charsets.UTF_8) ?: continue
            // Composed per slide — group spans are slide-local.
            val spans = groupSpans(xml)
            val furniture = furnitureShapeIndices(xml, size)
            val found = mutableListOf<Triple<Int, Slot, Pair<Long, Long>?>>()
            for ((i, m) in SHAPE_RE.findAll(xml).withIndex()) {
                val composed = slideRect(m.value, m.range.first, spans)
                // Shapes with no geometry of their own are kept.
                if (composed != null && isOffSlideRect(composed, size)) continue
                if (i in furniture) continue
                val texts = TEXT_RE.findAll(m.value).map { it.groupValues[1] }.toList()
                if (texts.isEmpty()) continue
                val pos = composed?.let { it.x to it.y } ?: shapePos(m.value)
                // The slot index counts every <p:sp> match on the slide, including skipped ones,
                // so it matches the furniture indices.
                found.add(Triple(i, Slot(part, i, texts.joinToString(" ")), pos))
            }
            // Row-major order when [readingOrder] is set; otherwise column-major (left column
            // first, top to bottom within it).
            val ordered = if (readingOrder) {
                // Null positions sort before any position. The sort is stable, so ties keep
                // document order.
                found.sortedWith(
                    compareBy<Triple<Int, Slot, Pair<Long, Long>?>> { it.third?.second }.thenBy { it.third?.first },
                )
            } else {
                found.sortedWith(
                    compareBy<Triple<Int, Slot, Pair<Long, Long>?>> { it.third?.first }.thenBy { it.third?.second },
                )
            }
            out.addAll(ordered.map { (_, slot, _) -> slot })
        }
        return out
    }

    /** True when the bytes are a PPTX package with at least one fillable slot. */
    fun isFillable(bytes: ByteArray): Boolean {
        // An OLE header marks a legacy binary file, not a zip package.
        if (bytes.isEmpty() || PptxText.isOleHeader(bytes)) return false
        // Bytes that fail to unzip are reported as not fillable rather than throwing.
        val parts = runCatching { TemplateReport.unzip(bytes) }.getOrNull() ?: return false
        return slots(parts).isNotEmpty()
    }

    /**
     * Flattens structured content (title, then each section heading with its paragraphs, bullets and
     * table rows, or each slide title with its bullets) into ordered lines for injection.
     */
    fun contentFor(doc: GenDocument, alignSectionBodies: Boolean): List<String> {
        val out = mutableListOf<String>()
        if (doc.title.isNotBlank()) out.add(doc.title)
        // Sections take precedence: slides are read only when there are no sections at all, and
        // the two are never merged.
        val sectionBlocks: List<Pair<String, List<String>>> = if (doc.sections.isNotEmpty()) {
            doc.sections.map { s ->
                s.heading to (
                    s.paragraphs +
                        s.bullets.map { b -> "• $b" } +
                        s.table?.let { t ->
                            listOf(t.headers.joinToString(" | ")) + t.rows.map { r -> r.joinToString(" | ") }
                        }.orEmpty()
                    )
            }
        } else {
            doc.slides.map { sl -> sl.title to sl.bullets }
        }
        for ((heading, body) in sectionBlocks) {
            if (heading.isNotBlank()) out.add(heading)
            // Bullets were prefixed before this filter, so a blank bullet survives as "• ".
            val filledBody = body.filter { it.isNotBlank() }
            if (filledBody.isNotEmpty()) {
                // The whole body becomes one entry after its heading, e.g. ["Wear gloves", "•
                // Check ladder"] gives "Wear gloves\n• Check ladder".
                out.add(filledBody.joinToString("\n"))
            } else if (alignSectionBodies && heading.isNotBlank()) {
                // Filler text is added only for a non-blank heading whose body is empty after
                // filtering. A blank title selects the shorter wording.
                val docContext = doc.title.trim()
                out.add(
                    if (docContext.isBlank()) {
                        "This slide presents $heading — what it means for the site team and how we apply it on site."
                    } else {
                        "This slide presents $heading as part of $docContext — what it means for the site team and how we apply it on site."
                    },
                )
            }
        }
        return out
    }

    @Throws(IOException::class)
    fun fill(
        template: ByteArray,
        doc: GenDocument,
        photos: List<ByteArray>,
        blankLeftoverPhotos: Boolean,
        fitTextToVisibleArea: Boolean,
        readingOrderSlots: Boolean,
        includeTableSlots: Boolean,
        autoFitOverflow: Boolean,
        uniformFont: Boolean,
        dropEmptyPlaceholders: Boolean,
        pinTitles: Boolean,
        removeEmptySlots: Boolean,
        alignSectionBodies: Boolean,
        twoBoxPartition: Boolean,
        preserveCover: Boolean,
        coverSubtitle: String,
        removeBlankSlides: Boolean,
    ): ByteArray {
        val parts = TemplateReport.unzip(template)
        val slotList = slots(parts, readingOrderSlots)
        // With no text slots the fill cannot place anything, so the template is rejected before
        // any work.
        if (slotList.isEmpty()) {
            throw IllegalArgumentException("That presentation format has no text places to fill.")
        }
        val contents = contentFor(doc, alignSectionBodies)

        // Slide numbers are sorted as integers, so slide10 follows slide9 rather than slide1. The
        // fill order follows this list.
        val slideParts = parts.keys
            .mapNotNull { SLIDE_RE.matchEntire(it)?.groupValues?.get(1)?.toIntOrNull() }
            .distinct()
            .sorted()
            .map { "ppt/slides/slide$it.xml" }

        // Table paragraph counts of the slides that carry tables.
        val tableCounts: Map<String, Int> = if (!includeTableSlots) emptyMap() else
            slideParts.associateWith { countTableParas(parts[it]?.toString(Charsets.UTF_8) ?: "") }
                .filterValues { it > 0 }

        val slotsByPart = slotList.groupBy { it.part }
        val fills = HashMap<Pair<String, Int>, String>()
        val tableParas = HashMap<String, List<String>>()
        // Shared with the positional fill, which advances the cursor and records a pinned slot.
        val cursor = Ref.IntRef()
        val pinned = Ref.ObjectRef<Pair<String, Int>?>()

        // With preserveCover the first slide is the cover: it is held out of the positional
        // fill and only its title and subtitle are set.
        val preserved = if (preserveCover) slideParts.firstOrNull() else null
        val preservedSlots = preserved?.let { slotsByPart[it] } ?: emptyList()
        var coverXml: String? = null
        val coverChanged: Boolean
        if (preserveCover) {
            val src = preserved?.let { parts[it] }?.toString(Charsets.UTF_8)
            val (xml, changed) = coverTitleXml(src, preservedSlots, doc.title, coverSubtitle)
            coverXml = xml; coverChanged = changed
        } else coverChanged = false

        // Once the cover carries the title, the title is not filled again.
        val baseContents = if (coverChanged) contents.drop(1) else contents
        // Slots open to the positional fill: text slots and table paragraphs off the cover.
        val usable = slotList.size - preservedSlots.size + tableCounts.values.sum() -
            (preserved?.let { tableCounts[it] } ?: 0)

        // Two boxes per slide: with a preserved cover and no tables, content is dealt two
        // items at a time to each slide between the cover and the last slide.
        val twoBox = twoBoxPartition && preserveCover && tableCounts.isEmpty() &&
            (doc.title.isBlank() || coverChanged)
        val titleShapes = HashMap<String, Int>()
        if (twoBox) {
            // Each interval slide gets one item in its title box and one in its body box;
            // items beyond the last interval are appended to that slide's body box.
            val pairs = baseContents.chunked(2).map { it.getOrElse(0) { "" } to it.getOrElse(1) { "" } }
            val phaseParts = slideParts.filter { it != preserved }
            // The last non-cover slide is never an interval, so it is left for overflow handling
            // elsewhere.
            val intervals = phaseParts.dropLast(1)
            // With no interval slides or no content, this falls back to the positional fill.
            if (intervals.isNotEmpty() && pairs.isNotEmpty()) {
                intervals.forEachIndexed { idx, part ->
                    val pslots = slotsByPart[part] ?: return@forEachIndexed
                    if (pslots.isEmpty()) return@forEachIndexed
                    val xml = parts[part]?.toString(Charsets.UTF_8) ?: return@forEachIndexed
                    val title = titleSlotFor(pslots, xml)
                    // Without a known title shape, the first slot is the head and the second the
                    // body. A slide with one slot gets no body text.
                    val content = if (title != null) pslots.firstOrNull { it != title } else pslots.getOrNull(1)
                    val head = title ?: pslots.firstOrNull()
                    // The last interval's body box also takes every overflow item, one per line.
                    val (left, right) = if (idx == intervals.size - 1 && pairs.size > intervals.size) {
                        // Only the last interval takes overflow, and only when there are more
                        // pairs than intervals. With 3 intervals and 5 pairs, slide idx 2 gets
                        // pairs[2].first as its title, and its body gets pairs[2].second, pairs[3]
                        // and pairs[4] on separate lines, with blank items dropped.
                        val first = pairs[idx]
                        val overflow = pairs.drop(idx + 1)
                        first.first to (buildList {
                            add(first.second); overflow.forEach { add(it.first); add(it.second) }
                        }.filter { it.isNotBlank() }.joinToString("\n"))
                    } else pairs.getOrElse(idx) { "" to "" }
                    // Slots other than the head and the body are set to blank, so no old template
                    // text survives on an interval slide.
                    for (slot in pslots) {
                        fills[slot.part to slot.shapeIndex] =
                            when (slot) { head -> left; content -> right; else -> "" }
                    }
                    title?.let { titleShapes[part] = it.shapeIndex }
                }
            } else assignPositional(slideParts, preserved, slotsByPart, cursor, usable, pinned,
                fills, baseContents, tableCounts, tableParas)
        } else assignPositional(slideParts, preserved, slotsByPart, cursor, usable, pinned,
            fills, baseContents, tableCounts, tableParas)

        // Move each slide's heading into its title shape when the fill put it elsewhere.
        if (pinTitles && !twoBox) for (part in slideParts) {
            if (part == preserved) continue
            val pslots = slotsByPart[part] ?: emptyList()
            // A swap needs a separate title slot, so slides with fewer than two slots are skipped.
            if (pslots.size < 2) continue
            val text = pslots.first()
            val textPos = text.part to text.shapeIndex
            val heading = fills[textPos] ?: ""
            if (heading.isBlank()) continue
            val pxml = parts[part] ?: continue
            val title = titleSlotFor(pslots, pxml.toString(Charsets.UTF_8)) ?: continue
            val titlePos = title.part to title.shapeIndex
            titleShapes[part] = title.shapeIndex
            // The swap is skipped when either position is the pinned slot, so the slot recorded by
            // the positional fill keeps its text. Otherwise the title gets the heading and the
            // first slot gets whatever the title held.
            if (titlePos != textPos && titlePos != pinned.element && textPos != pinned.element) {
                val surgeon = fills[titlePos] ?: ""
                fills[titlePos] = heading
                fills[textPos] = surgeon
            }
        }

        // Slides left exactly as authored: off the cover, with slots or tables, and nothing
        // filled into any of them. With a preserved cover only the last slide qualifies;
        // otherwise a slide with a non-placeholder slot shape or with a table.
        val keep = LinkedHashSet<String>()
        for (part in slideParts) {
            if (part == preserved) continue
            val texts = slotsByPart[part] ?: emptyList()
            val tabs = tableParas[part] ?: emptyList()
            if (texts.isEmpty() && tabs.isEmpty()) continue
            // A slide is kept only when every slot and every table paragraph came out blank. One
            // filled slot rules it out.
            if (!(texts.all { (fills[it.part to it.shapeIndex] ?: "").isBlank() } && tabs.all { it.isBlank() })) continue
            if (preserveCover) {
                if (part == slideParts.lastOrNull()) keep += part
            } else {
                val xml = parts[part]?.toString(Charsets.UTF_8) ?: ""
                val shapes = SHAPE_RE.findAll(xml).map { it.value }.toList()
                // A slot whose shape is not found counts as a non-placeholder, so the slide is
                // kept.
                val untextableLeft = texts.any { !(shapes.getOrNull(it.shapeIndex) ?: "").contains("<p:ph") }
                if (untextableLeft || tabs.isNotEmpty()) keep += part
            }
        }

        // Visible widths of the slot shapes, per slide.
        val visibleByPart = if (!fitTextToVisibleArea) emptyMap() else
            slotsByPart.mapValues { (part, pslots) ->
                val x = parts[part]?.toString(Charsets.UTF_8) ?: ""
                visibleWidths(x, pslots.map { it.shapeIndex }.toSet())
            }
        // Everything with geometry on every slide, so master text can be tested against
        // what sits over it.
        val slideRects = slideParts.flatMap { part ->
            val x = parts[part]?.toString(Charsets.UTF_8) ?: ""
            val groups2 = groupSpans(x)
            val dims = slideSize(parts)
            val spRects = SHAPE_RE.findAll(x).mapNotNull(SpRectMapper(groups2, dims))
            val gfRects = GF_RE.findAll(x).mapNotNull(GfRectMapper(dims))
            spRects + gfRects
        }

        val out = LinkedHashMap<String, ByteArray>()
        // Filled slides whose empty placeholders are dropped once the index-based passes are done.
        val stripLater = HashSet<String>()
        for ((part, raw) in parts) {
            // If the cover source could not be read, coverXml stays null and the cover is
            // processed like any other slide.
            if (part == preserved && coverXml != null) {
                // The cover keeps its layout; only its title and subtitle were rewritten.
                out[part] = coverXml.toByteArray(Charsets.UTF_8); continue
            }
            val pslots = slotsByPart[part]
            val ptabs = tableParas[part]
            var data = raw
            // Parts with neither slots nor tables are masters, layouts, untouched slides or other
            // package parts. Only the first three are rewritten.
            if (pslots == null && ptabs == null) {
                // Parts without slots or tables: masters and layouts lose their watermarks
                // and any text lying under slide shapes; slides get their connectors blanked.
                if (isMasterOrLayout(part)) {
                    val xml = stripWatermarks(data.toString(Charsets.UTF_8))
                    data = suppressOverlappingMasterText(xml, slideRects).toByteArray(Charsets.UTF_8)
                } else if (SLIDE_RE.matches(part)) {
                    var x = blankConnectors(data.toString(Charsets.UTF_8))
                    if (dropEmptyPlaceholders) x = stripEmptyPlaceholders(x)
                    data = x.toByteArray(Charsets.UTF_8)
                }
                out[part] = data; continue
            }
            // Kept slides are written back unchanged. They are restored again after the font pass,
            // which may rewrite them.
            if (part in keep) { out[part] = raw; continue }
            var xml = data.toString(Charsets.UTF_8)
            if (pslots != null) {
                val shadeTexts = HashMap<Int, String>()
                for (s in pslots) shadeTexts[s.shapeIndex] = fills[s.part to s.shapeIndex] ?: ""
                xml = replaceShapes(xml, shadeTexts, visibleByPart[part], furnitureShapeIndices(xml, slideSize(parts)))
                // Autofit the shapes that received text.
                if (autoFitOverflow) {
                    val filled = pslots.filter { (fills[it.part to it.shapeIndex] ?: "").isBlank() == false }
                        .map { it.shapeIndex }.toSet()
                    if (filled.isNotEmpty()) xml = applyAutofit(xml, filled)
                }
            }
            // Table cell text is written after the shape pass.
            if (ptabs != null) {
                xml = rewriteTableParas(xml, ptabs)
                if (autoFitOverflow) xml = autofitTableCells(xml)
            }
            xml = blankConnectors(xml)
            if (dropEmptyPlaceholders) stripLater += part
            out[part] = xml.toByteArray(Charsets.UTF_8)
        }

        // The first filled slot on each slide; a slide with a known title shape uses its
        // title when that holds text.
        val firstSlotOfSlide = slideParts.mapNotNull { part ->
            val pslots = slotsByPart[part] ?: emptyList()
            val title = titleShapes[part]
            // A filled title shape wins over the first filled slot. Slides with nothing filled get
            // no entry.
            if (title != null && (fills[part to title] ?: "").isBlank() == false) return@mapNotNull part to title
            val first = pslots.firstOrNull { (fills[it.part to it.shapeIndex] ?: "").isBlank() == false }
            first?.let { part to it.shapeIndex }
        }.toMap()

        val afterFonts = if (!uniformFont) out
            else uniformFonts(out, fills, slideParts, firstSlotOfSlide, setOfNotNull(preserved), twoBox)

        // Slides left as authored get their original bytes back after the font pass.
        val afterTables = LinkedHashMap<String, ByteArray>(afterFonts)
        // This undoes any font changes on kept slides, so they leave exactly as authored.
        for (part in keep) {
            parts[part]?.let { afterTables[part] = it }
        }

        // Original shape indices removed per slide, so later passes can follow the title shape.
        val removedShapes = HashMap<String, MutableSet<Int>>()
        // Remove slot shapes that received no text, outside the cover and the kept slides.
        val afterEmpty = if (!removeEmptySlots) afterTables else {
            val result = LinkedHashMap<String, ByteArray>()
            for ((part, pdata) in afterTables) {
                // The cover and kept slides are exempt from empty-slot removal.
                if (part in keep || part == preserved) { result[part] = pdata; continue }
                val pslots = slotsByPart[part]
                if (pslots == null) { result[part] = pdata; continue }
                val shadeSet = pslots.map { it.shapeIndex }.toSet()
                // This starts at -1 because the counter is bumped before the test, so the first
                // SHAPE_RE match is index 0, the same zero-based order used for shapeIndex.
                val shIndex = Ref.IntRef().apply { element = -1 }
                result[part] = SHAPE_RE.replace(pdata.toString(Charsets.UTF_8)) { m ->
                    shIndex.element++
                    val noText = Regex("<a:t>([^<]*)</a:t>").findAll(m.value).all { it.groupValues[1].isBlank() }
                    // A shape is removed only if it is a slot and every <a:t> run in it is blank.
                    // A slot shape with no <a:t> at all also counts as empty and is removed.
                    if (shIndex.element in shadeSet && noText) {
                        removedShapes.getOrPut(part) { HashSet() } += shIndex.element; ""
                    } else m.value
                }.toByteArray(Charsets.UTF_8)
            }
            result
        }

        // Empty placeholders on filled slides are dropped after the font pass and empty-slot
        // removal, which address shapes by their original index.
        val afterStrip = if (stripLater.isEmpty()) afterEmpty else {
            val result = LinkedHashMap<String, ByteArray>()
            for ((part, pdata) in afterEmpty) {
                if (part !in stripLater) { result[part] = pdata; continue }
                val removed = removedShapes.getOrPut(part) { HashSet() }
                var orig = -1
                result[part] = SHAPE_RE.replace(pdata.toString(Charsets.UTF_8)) { m ->
                    orig++
                    while (orig in removed) orig++
                    val kept = stripEmptyPlaceholders(m.value)
                    if (kept.isEmpty()) removed += orig
                    kept
                }.toByteArray(Charsets.UTF_8)
            }
            result
        }
        // Title indices shifted past the shapes removed before them.
        val shiftedTitles = firstSlotOfSlide.mapValues { (part, idx) ->
            idx - (removedShapes[part]?.count { it < idx } ?: 0)
        }

        // Photos go into the template's frames when any are given or leftovers are blanked.
        val afterPhotos = if (photos.isEmpty() && !blankLeftoverPhotos) afterStrip
            else CampaignDeck.placePhotos(afterStrip, photos, blankLeftoverPhotos)
        // This pass follows the flag alone, not twoBox, so it runs even when the two-box deal fell
        // back to the positional fill.
        val afterTwoBox = if (!twoBoxPartition) afterPhotos
            else PptxFill.twoBoxPartition(afterPhotos, slideParts, shiftedTitles, keep, preserved)
        // Blank slides are dropped last, after photos and two-box layout have had their chance to
        // fill them.
        return PptxFill.zipParts(if (removeBlankSlides)
            PptxFill.removeBlankSlides(afterTwoBox) else afterTwoBox)
    }

    private val SLIDE_PART_RE = Regex("ppt/slides/slide(\\d+)\\.xml")

    /**
     * Hand out [lines] in order to the slots of every part in [order] except [skipPart]: each slot
     * takes the line at [cursor], and the slot reached at position `slotCount - 1` takes all the
     * remaining lines joined. A part with an extra count in [extraCounts] then takes that many
     * more lines the same way into [extras].
     */
    private fun assignPositional(
        order: List<String>,
        skipPart: String?,
        slotsByPart: Map<String, List<Slot>>,
        cursor: Ref.IntRef,
        slotCount: Int,
        lastSlot: Ref.ObjectRef<Pair<String, Int>?>,
        assigned: HashMap<Pair<String, Int>, String>,
        lines: List<String>,
        extraCounts: Map<String, Int>,
        extras: HashMap<String, List<String>>,
    ) {
        for (part in order) {
            if (part == skipPart) continue
            for (slot in slotsByPart[part] ?: emptyList()) {
                // The slot at position slotCount - 1 becomes the catch-all. lastSlot records it so
                // the caller knows which slot took the joined tail.
                if (cursor.element == slotCount - 1) lastSlot.element = slot.part to slot.shapeIndex
                assigned[slot.part to slot.shapeIndex] =
                    if (cursor.element == slotCount - 1) lines.drop(cursor.element).joinToString("\n")
                    else lines.getOrElse(cursor.element) { "" }
                // The cursor is shared with the caller, so positions keep counting across parts
                // and across calls.
                cursor.element++
            }
            val extra = extraCounts[part] ?: 0
            if (extra > 0) {
                val taken = ArrayList<String>()
                for (k in 0 until extra) {
                    // Extra lines use the same cursor, so an extra can itself become the
                    // catch-all.
                    taken += if (cursor.element == slotCount - 1) lines.drop(cursor.element).joinToString("\n")
                    else lines.getOrElse(cursor.element) { "" }
                    cursor.element++
                }
                extras[part] = taken
            }
        }
    }

    /**
     * Remove blank slides. Slide 1 is always kept; any other slide is blank when it has no
     * meaningful text (form-number footers don't count) and no photo other than the blank
     * placeholder image. The blanks' notes, presentation entries, content-type overrides and
     * the media only they used go with them. Returns the map unchanged when there is nothing
     * to drop.
     */
    fun removeBlankSlides(parts: Map<String, ByteArray>): LinkedHashMap<String, ByteArray> {
        // Work on a copy so the caller's map is never modified, even when nothing is dropped.
        val out = LinkedHashMap(parts)
        val slideNums = parts.keys.mapNotNull {
            SLIDE_PART_RE.matchEntire(it)?.groupValues?.get(1)?.toIntOrNull()
        }.distinct().sorted()
        // Slide 1 is never dropped, so with a single slide there is nothing to do.
        if (slideNums.size <= 1) return out
        // Without the presentation, its relationships or the content types, slides can't be
        // unlinked consistently, so the copy is returned as is.
        val presXml = parts["ppt/presentation.xml"]?.toString(Charsets.UTF_8) ?: return out
        val relsXml = parts["ppt/_rels/presentation.xml.rels"]?.toString(Charsets.UTF_8) ?: return out
        val ctXml = parts["[Content_Types].xml"]?.toString(Charsets.UTF_8) ?: return out

        // slide number → its relationship id in the presentation.
        val rIdByTarget = PART_REL_RE.findAll(relsXml).associate { it.groupValues[1] to it.groupValues[2] }
        // Inverted to slide number → relationship id, e.g. target "slides/slide4.xml" with id
        // "rId7" gives 4 → "rId7".
        val rIdBySlide = rIdByTarget.mapNotNull { (rId, target) ->
            Regex("slides/slide(\\d+)\\.xml").find(target)?.groupValues?.get(1)?.toIntOrNull()?.let { it to rId }
        }.toMap()

        fun slideTarget(part: String): Map<String, String> {
            val rels = parts["ppt/slides/_rels/slide$part.xml.rels"]?.toString(Charsets.UTF_8)
                ?: return emptyMap()
            return PART_REL_RE.findAll(rels).associate { it.groupValues[1] to it.groupValues[2] }
        }

        fun meaningfulText(xml: String): Boolean {
            return TEXT_RE.findAll(xml).any {
                val t = it.groupValues[1].replace("&amp;", "&").replace("&lt;", "<")
                    .replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                // A run counts only if it has a letter or digit and isn't footer boilerplate.
                t.any(Char::isLetterOrDigit) && !t.contains("RSG-HS-FRM") && !t.contains("Rev. 00,")
            }
        }
        fun realPhoto(part: String, xml: String): Boolean {
            val rel = slideTarget(part)
            return PART_PIC_RE.findAll(xml).any { pic ->
                val media = rel[PART_EMBED_RE.find(pic.value)?.groupValues?.get(1)]
                val bytes = media?.let { parts[resolveTarget("ppt/slides/_rels/slide$part.xml.rels", it)] }
                // An embed whose target or bytes can't be found doesn't count as a photo.
                bytes != null && !bytes.contentEquals(CampaignDeck.BLANK_PNG)
            }
        }

        val blanks = slideNums.filter {
            if (it == 1) return@filter false
            // A slide whose XML part is missing is kept rather than treated as blank.
            val xml = parts["ppt/slides/slide$it.xml"]?.toString(Charsets.UTF_8) ?: return@filter false
            !meaningfulText(xml) && !realPhoto(it.toString(), xml)
        }
        if (blanks.isEmpty()) return out

        // Media a surviving slide still needs must not be orphaned by a blank that shares it.
        val keptMedia = HashSet<String>()
        // Collect media from every relationship part except those of the blank slides and their
        // notes.
        out.forEach { (path, bytes) ->
            if (!path.endsWith(".rels") || blanks.any {
                    path == "ppt/slides/_rels/slide$it.xml.rels" ||
                        path == "ppt/notesSlides/_rels/notesSlide$it.xml.rels"
                }) return@forEach
            PART_REL_RE.findAll(bytes.toString(Charsets.UTF_8)).forEach {
                val target = it.groupValues[2]
                if (target.contains("/media/")) keptMedia += resolveTarget(path, target)
            }
        }

        // Media the blank slides point at; only what no surviving part uses is removed.
        val maybeOrphanMedia = HashSet<String>()
        for (n in blanks) {
            slideTarget(n.toString()).forEach { (_, target) ->
                if (target.contains("/media/")) maybeOrphanMedia += resolveTarget(
                    "ppt/slides/_rels/slide$n.xml.rels", target
                )
            }
        }
        // E.g. a blank using image2 and image3, with image3 also used by a kept slide, removes
        // only image2.
        val orphanMedia = maybeOrphanMedia - keptMedia

        var presOut = presXml
        var relsOut = relsXml
        var ctOut = ctXml
        for (n in blanks) {
            out.remove("ppt/slides/slide$n.xml")
            out.remove("ppt/slides/_rels/slide$n.xml.rels")
            val notes = "ppt/notesSlides/notesSlide$n.xml"
            if (out.containsKey(notes)) {
                out.remove(notes)
                out.remove("ppt/notesSlides/_rels/notesSlide$n.xml.rels")
                // The notes override is only stripped when the notes part actually existed.
                ctOut = ctOut.replace(Regex("<Override[^>]*PartName=\"/ppt/notesSlides/notesSlide$n\\.xml\"[^>]*/>"), "")
            }
            // A slide with no presentation relationship leaves the presentation XML and its
            // relationships untouched.
            rIdBySlide[n]?.let { rId ->
                presOut = presOut.replace(Regex("<p:sldId[^>]*r:id=\"$rId\"[^>]*/>"), "")
                relsOut = relsOut.replace(Regex("<Relationship[^>]*Id=\"$rId\"[^>]*/>"), "")
            }
            ctOut = ctOut.replace(Regex("<Override[^>]*PartName=\"/ppt/slides/slide$n\\.xml\"[^>]*/>"), "")
        }
        orphanMedia.forEach { out.remove(it) }
        out["ppt/presentation.xml"] = presOut.toByteArray(Charsets.UTF_8)
        out["ppt/_rels/presentation.xml.rels"] = relsOut.toByteArray(Charsets.UTF_8)
        out["[Content_Types].xml"] = ctOut.toByteArray(Charsets.UTF_8)
        return out
    }

    /** Resolve a `../media/imageN.png`-style relationship target against its part. */
    private fun resolveTarget(partPath: String, target: String): String {
        // E.g. "ppt/slides/_rels/slide3.xml.rels" with "../media/image2.png" gives
        // "ppt/media/image2.png".
        val dir = partPath.substringBeforeLast("/_rels/")   // e.g. ppt/notesSlides
        var base = dir
        var rel = target
        while (rel.startsWith("../")) {
            rel = rel.removePrefix("../")
            // Each "../" climbs one directory. Once no "/" is left the base becomes empty and the
            // bare remainder is returned.
            base = base.substringBeforeLast("/", "")
        }
        return if (base.isNotEmpty()) "$base/$rel" else rel
    }

    /**
     * Run [partitionSlide] over every slide in [slideOrder] except the cover and the blank
     * slides, storing each slide whose XML changed. Returns the parts unchanged when the slide
     * size can't be read.
     */
    internal fun twoBoxPartition(
        parts: Map<String, ByteArray>,
        slideOrder: List<String>,
        titleIndices: Map<String, Int>,
        blankSlides: Set<String>,
        coverPart: String?,
    ): LinkedHashMap<String, ByteArray> {
        val out = LinkedHashMap(parts)
        // Partitioning needs the slide size, so without it every slide stays as it was.
        val size = slideSize(parts) ?: return out
        for (part in slideOrder) {
            if (part == coverPart || part in blankSlides) continue
            val xml = parts[part]?.toString(Charsets.UTF_8) ?: continue
            val next = partitionSlide(part, xml, parts, size, titleIndices[part])
            // Only slides whose XML changed are re-encoded and replaced.
            if (next != xml) out[part] = next.toByteArray(Charsets.UTF_8)
        }
        return out
    }

    /**
     * Lays one slide out as two boxes under its title: the text carrier (the top-most, then
     * left-most text shape other than the title and the furniture) takes the left box and the
     * slide's photos share the right box, stacked top to bottom; without photos the carrier takes
     * the whole body. The carrier's text is then sized to its box. Returns [xml] unchanged when
     * no shape carries text.
     */
    private fun partitionSlide(part: String, xml: String, parts: Map<String, ByteArray>, size: Pair<Long, Long>, titleIdx: Int?): String {
        val rels = parts["ppt/slides/_rels/${part.substringAfterLast('/')}.rels"]?.toString(Charsets.UTF_8) ?: ""
        val relTargets = PART_REL_RE.findAll(rels).associate { it.groupValues[1] to it.groupValues[2] }
        val shapes = SHAPE_RE.findAll(xml).toList()
        val rects = shapeRects(xml)
        val furniture = furnitureShapeIndices(xml, size)
        val carrierIdx = shapes.indices.sortedWith(PartitionSlideThenByX(PartitionSlideByY(rects), rects)).firstOrNull { i ->
            i != titleIdx && i !in furniture && rects[i] != null && shapeParagraphs(shapes[i].value).any { it.isNotBlank() }
        } ?: return xml
        // Margins are a 24th of the slide width; the body runs from under the title to above the
        // furniture (footers), and is never less than a quarter of the slide high.
        val margin = size.first / 24
        val top = titleIdx?.let { rects[it] }?.let { it.y + it.cy + margin / 2 } ?: margin
        val bottom = furniture.mapNotNull { rects[it]?.y }.minOrNull() ?: (size.second - margin)
        val bodyH = (bottom - top - margin / 2).coerceAtLeast(size.second / 4)
        val bodyW = size.first - 2 * margin
        val photos = partitionSlidePhotoList(size, relTargets, parts, xml, false)
        // With photos the text keeps 55% of the width after the gap between the boxes.
        val textW = if (photos.isEmpty()) bodyW else (bodyW - margin) * 11 / 20
        val spans = groupSpans(xml)
        val carrier = shapes[carrierIdx]
        val framed = setFrame(carrier.value, Rect(margin, top, textW, bodyH), spans, carrier.range.first)
        val edits = arrayListOf(Triple(carrier.range.first, carrier.range.last + 1,
            fitCarrierText(framed, textW / 914400.0, bodyH / 914400.0)))
        if (photos.isNotEmpty()) {
            val gap = margin / 4
            val each = (bodyH - gap * (photos.size - 1)) / photos.size
            photos.forEachIndexed { k, (body, range, _) ->
                val target = Rect(margin + textW + margin, top + k * (each + gap), bodyW - textW - margin, each)
                edits += Triple(range.first, range.last + 1, setFrame(body, target, spans, range.first))
            }
        }
        var out = xml
        for ((start, end, rep) in edits.sortedByDescending { it.first }) out = out.substring(0, start) + rep + out.substring(end)
        return out
    }

    /** The shape's paragraphs, in order, each as its runs' visible text joined. */
    private fun shapeParagraphs(shapeXml: String): List<String> =
        PARA_RE.findAll(shapeXml).map { para ->
            TEXT_RE.findAll(para.value).joinToString("") {
                it.groupValues[1]
                    .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&apos;", "'")
            }
        }.toList()

    private fun setFrame(shapeXml: String, target: Rect, groups: List<GroupSpan>, insertionPos: Int,): String {
        var x = target.x; var y = target.y; var cx = target.cx; var cy = target.cy
        // Convert the target frame into the child coordinates of every group enclosing the insertion point.
        for (g in groups.filter { insertionPos > it.start && insertionPos < it.end }
            .sortedBy { it.start }) {
            val t = g.xfrm
            if (t.chExtCx != 0L && t.extCx != 0L) {
                // Maps the parent frame into child space in integer Long arithmetic, multiplying
                // before dividing. For example, offX=1000, extCx=2000, chOffX=0, chExtCx=4000 and
                // x=1500 give x=1000. A zero extent leaves that axis unconverted rather than
                // dividing by zero.
                x = t.chOffX + (x - t.offX) * t.chExtCx / t.extCx
                cx = cx * t.chExtCx / t.extCx
            }
            if (t.chExtCy != 0L && t.extCy != 0L) {
                y = t.chOffY + (y - t.offY) * t.chExtCy / t.extCy
                cy = cy * t.chExtCy / t.extCy
            }
        }
        val xfrmRe = Regex("<a:xfrm>.*?</a:xfrm>", RegexOption.DOT_MATCHES_ALL)
        val existing = xfrmRe.find(shapeXml)?.value
        return if (existing != null) {
            val patched = existing
                .replaceFirst(Regex("x=\"[^\"]*\""), "x=\"$x\"")
                .replaceFirst(Regex("y=\"[^\"]*\""), "y=\"$y\"")
                .replaceFirst(Regex("cx=\"[^\"]*\""), "cx=\"$cx\"")
                .replaceFirst(Regex("cy=\"[^\"]*\""), "cy=\"$cy\"")
            shapeXml.replace(existing, patched)
        } else {
            // Without an spPr tag, the shape is returned untouched.
            val anchor = Regex("<p:spPr[^>]*>").find(shapeXml) ?: return shapeXml
            val frame = "<a:xfrm><a:off x=\"$x\" y=\"$y\"/><a:ext cx=\"$cx\" cy=\"$cy\"/></a:xfrm>"
            shapeXml.substring(0, anchor.range.last + 1) + frame + shapeXml.substring(anchor.range.last + 1)
        }
    }

    /**
     * Set a carrier's body text size (`sz` on `a:rPr` and `a:endParaRPr`, or a new
     * `a:defRPr` when no size is present) to the largest size from 32 down to 14 pt
     * whose estimated wrapped height fits the box, and stretch the line spacing to
     * use the remaining height. Returns the shape unchanged when it has no text,
     * starts with "This slide presents ", or no size fits.
     */
    private fun fitCarrierText(shape: String, widthIn: Double, heightIn: Double): String {
        val paragraphs = PARA_RE.findAll(shape).toList()
        if (paragraphs.isEmpty()) return shape
        val textPerPara = paragraphs.map { TEXT_RE.findAll(it.value).joinToString("") { m -> m.groupValues[1] } }
        if (textPerPara.all { it.isBlank() }) return shape

        val contentText = textPerPara.joinToString("\n")
        if (contentText.trimStart().startsWith("This slide presents ")) return shape


        val wrapW = (widthIn - 0.2).coerceAtLeast(0.5)
        val availH = (heightIn - 0.1).coerceAtLeast(0.5)

        // Rough count of wrapped lines for all paragraphs at the given point size.
        fun linesAt(pt: Int): Int {
            // For example, a 4.0 in wrap width at 20 pt allows 27 characters per line, never fewer
            // than 1.
            val charsPerLine = maxOf(1, (wrapW * 139.4 / pt).toInt())
            var lines = 0
            for (text in textPerPara) {
                val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
                // A paragraph with no words still counts as one line.
                if (words.isEmpty()) { lines += 1; continue }
                var pl = 0; var cur = 0
                for (word in words) {
                    // A word longer than a line ends any partial line, then takes ceil(length /
                    // charsPerLine) lines of its own.
                    if (word.length > charsPerLine) {
                        if (cur > 0) { pl += 1; cur = 0 }
                        pl += Math.ceil(word.length.toDouble() / charsPerLine).toInt()
                        continue
                    }
                    cur = if (cur == 0) word.length else cur + 1 + word.length
                    // When a word overflows the line, it starts the next line.
                    if (cur > charsPerLine) { pl += 1; cur = word.length }
                }
                if (cur > 0) pl += 1
                lines += maxOf(1, pl)
            }
            return lines
        }

        val best = Ref.IntRef()
        val lineScale = Ref.DoubleRef().apply { element = 1.0 }
        for (pt in 32 downTo 14) {
            // Estimated height in inches is lines × pt / 60. For example, 10 lines at 18 pt give
            // 3.0, and sizes are tried from largest down.
            val h = linesAt(pt) * pt / 60.0
            if (h <= availH) {
                best.element = pt
                // Spare height stretches line spacing, capped at 2.2×. For example, availH 4.5 and
                // h 3.0 give 1.5, which is written as spcPct 150000.
                lineScale.element = minOf(2.2, availH / h)
                break
            }
        }
        if (best.element == 0) return shape

        val rPrSz = Regex("<a:rPr([^>]*?)(/?)>")
        val endParaSz = Regex("<a:endParaRPr([^>]*?)(/?)>")
        val lnSpc = Regex("<a:lnSpc>.*?</a:lnSpc>", RegexOption.DOT_MATCHES_ALL)
        val pPrMatch = Regex("<a:pPr[^>]*?/?>")

        return PARA_RE.replace(shape, CarrierTextFitter(rPrSz, endParaSz, best, pPrMatch, lineScale, lnSpc))
    }

    /** One paragraph of [fitCarrierText] set at the chosen size and line spacing. */
    internal fun fitPara(rPrSz: Regex, endParaSz: Regex, best: Ref.IntRef, pPrMatch: Regex, lineScale: Ref.DoubleRef, lnSpc: Regex, paragraph: String): String {
        val swappedRPr = rPrSz.replace(paragraph) {
            "<a:rPr${it.groupValues[1].replace(Regex("\\s*sz=\"\\d+\""), "")} sz=\"${best.element * 100}\"${it.groupValues[2]}>"
        }
        var curParagraph = endParaSz.replace(swappedRPr) {
            "<a:endParaRPr${it.groupValues[1].replace(Regex("\\s*sz=\"\\d+\""), "")} sz=\"${best.element * 100}\"${it.groupValues[2]}>"
        }
        // Only a paragraph without any sz gets a default run size inside its pPr.
        if (!curParagraph.contains("sz=\"")) {
            val defRPr = "<a:defRPr sz=\"${best.element * 100}\"/>"
            val pPr = pPrMatch.find(curParagraph)
            curParagraph = when {
                pPr == null -> curParagraph.replaceFirst("<a:p>", "<a:p><a:pPr>$defRPr</a:pPr>")
                pPr.value.endsWith("/>") -> curParagraph.substring(0, pPr.range.first) + pPr.value.dropLast(2) + ">" + defRPr + "</a:pPr>" + curParagraph.substring(pPr.range.last + 1)
                else -> {
                    val insertAt = curParagraph.indexOf('>', pPr.range.first) + 1
                    curParagraph.substring(0, insertAt) + defRPr + curParagraph.substring(insertAt)
                }
            }
        }
        val lnSpcElement = "<a:lnSpc><a:spcPct val=\"${(lineScale.element * 100000).toInt()}\"/></a:lnSpc>"
        val pPr = pPrMatch.find(curParagraph)
        curParagraph = when {
            pPr == null -> curParagraph.replaceFirst("<a:p>", "<a:p><a:pPr>$lnSpcElement</a:pPr>")
            // An existing lnSpc is replaced rather than a second one added.
            lnSpc.containsMatchIn(curParagraph) -> lnSpc.replace(curParagraph, lnSpcElement)
            pPr.value.endsWith("/>") -> curParagraph.substring(0, pPr.range.first) + pPr.value.dropLast(2) + ">" + lnSpcElement + "</a:pPr>" + curParagraph.substring(pPr.range.last + 1)
            else -> {
                val insertAt = pPr.value.indexOf('>') + 1
                curParagraph.substring(0, pPr.range.first) + pPr.value.substring(0, insertAt) + lnSpcElement + pPr.value.substring(insertAt) + curParagraph.substring(pPr.range.last + 1)
            }
        }
        
        return curParagraph
    }

    private fun shapeHasLineOrFill(spPr: String): Boolean {
        val hasLine = Regex("<a:ln[\\s/>]").containsMatchIn(spPr) || Regex("<a:lnRef[^>]*><a:(schemeClr|srgbClr|scrgbClr|sysClr)").containsMatchIn(spPr)
        // An explicit noFill means no fill, even if a fill element is also present.
        val hasFill = !spPr.contains("<a:noFill/>") &&
            (spPr.contains("<a:solidFill>") || spPr.contains("<a:gradFill>") || spPr.contains("<a:pattFill>") || Regex("<a:fillRef[^>]*><a:(schemeClr|srgbClr|scrgbClr|sysClr)").containsMatchIn(spPr))
        return hasLine || hasFill
    }

    /**
     * The photos of one slide part, in document order: its `<p:pic>` elements and its
     * `<a:blipFill>` shapes that carry no text, each with its character range in the part and
     * its on-slide rectangle. Photos lying off the slide are skipped, and so are photos whose
     * image is the blank placeholder PNG unless [keepBlankPng] is set.
     */
    private fun partitionSlidePhotoList(pair: Pair<Long, Long>, relTargets: Map<String, String>, bytesByPath: Map<String, ByteArray>, xml: String, keepBlankPng: Boolean): List<Triple<String, IntRange, Rect>> {
        // Spans are computed from this exact string; the match offsets passed with them must come
        // from the same xml.
        val spans = groupSpans(xml)
        // Collect the part's `<p:pic>` photos and text-free blipFill `<p:sp>` shapes,
        // then sort them together into document order.
        val shapes = ArrayList<Triple<String, Int, Rect>>()
        for (m in PART_PIC_RE.findAll(xml)) {
            val rect = slideRect(m.value, m.range.first, spans) ?: continue
            shapes.add(Triple(m.value, m.range.first, rect))
        }
        for (m in SHAPE_RE.findAll(xml)) {
            // Only `<p:sp>` shapes that fill with an image and have no visible paragraph text
            // count as photos.
            if (!m.value.contains("<a:blipFill>") || shapeParagraphs(m.value).any { it.isNotBlank() }) continue
            val rect = slideRect(m.value, m.range.first, spans) ?: continue
            shapes.add(Triple(m.value, m.range.first, rect))
        }
        // Sorting by start offset merges the picture and shape lists into document order.
        shapes.sortBy { it.second }
        val refs = ArrayList<Triple<String, IntRange, Rect>>()
        for ((body, pos, screenRect) in shapes) {
            val offSlide = isOffSlideRect(screenRect, pair)
            val shape = if (offSlide) {
                null // outside the canvas: off slide, leave it
            } else {
                // Resolve the embedded image through the part's rels; the deck's blank
                // placeholder PNG is filler and is dropped unless explicitly kept.
                val target = PART_EMBED_RE.find(body)?.groupValues?.get(1)?.let { relTargets[it] }
                // Rel targets are relative to the slide folder, so "../media/image3.png" resolves
                // to "ppt/media/image3.png".
                val image = target?.let { "ppt/${it.removePrefix("../")}" }?.let { bytesByPath[it] }
                // The range is inclusive at both ends, so a 20-character element starting at
                // offset 100 covers 100..119. A photo whose image cannot be resolved (no r:embed,
                // unknown rel id or missing bytes) is kept.
                if (!keepBlankPng && image != null && image.contentEquals(CampaignDeck.BLANK_PNG)) null else Triple(body, IntRange(pos, pos + body.length - 1), screenRect)
            }
            shape?.let(refs::add)
        }
        return refs
    }

    /**
     * Removes the master's shapes and connectors whose on-slide rectangle overlaps any of
     * the given slot rectangles.
     */
    private fun suppressOverlappingMasterText(xml: String, slots: List<Rect>): String {
        if (slots.isEmpty()) return xml
        val spans = groupSpans(xml)
        val out = SHAPE_RE.replace(xml) { m ->
            val tr = slideRect(m.value, m.range.first, spans) ?: return@replace m.value
            // Strict comparisons: rectangles that only share an edge do not overlap. A shape at
            // x=0 with cx=100 does not overlap a slot starting at x=100.
            if (slots.any { tr.x < it.x + it.cx && it.x < tr.x + tr.cx && tr.y < it.y + it.cy && it.y < tr.y + tr.cy }) "" else m.value
        }
        return CXN_RE.replace(out) { m ->
            val tr = slideRect(m.value, m.range.first, spans) ?: return@replace m.value
            if (slots.any { tr.x < it.x + it.cx && it.x < tr.x + tr.cx && tr.y < it.y + it.cy && it.y < tr.y + tr.cy }) "" else m.value
        }
    }

    /**
     * The part's title slot: the first slot whose shape is a title (see [isTitleShape]);
     * otherwise the only placeholder slot without a geometry of its own; otherwise the
     * top-most slot.
     */
    private fun titleSlotFor(partSlots: List<Slot>, xml: String): Slot? {
        val shapes = SHAPE_RE.findAll(xml).toList()
        val declared = partSlots.firstOrNull { s -> shapes.getOrNull(s.shapeIndex)?.value?.let(::isTitleShape) == true }
        if (declared != null) return declared
        val rects = shapeRects(xml)
        // Placeholders that inherit their position from the layout have no rectangle here.
        val inherited = partSlots.filter { s -> shapes.getOrNull(s.shapeIndex)?.value?.contains("<p:ph") == true && rects[s.shapeIndex] == null }
        // Two or more inherited placeholders are ambiguous and fall through to the top-most rule.
        if (inherited.size == 1) return inherited.first()
        // Slots without a rectangle sort last. The result is null only when there are no slots.
        return partSlots.minByOrNull { s -> rects[s.shapeIndex]?.y ?: Long.MAX_VALUE }
    }

    /**
     * Writes [title] (followed by [subtitle] on its own line, when given) into the cover's
     * title slot, chosen the same way as in [titleSlotFor]. Returns the rewritten part and
     * whether a slot was filled.
     */
    private fun coverTitleXml(coverXml: String?, coverSlots: List<Slot>, title: String, subtitle: String = ""): Pair<String?, Boolean> {
        if (coverXml == null) return null to false
        // A blank title leaves the part untouched and reports no fill.
        if (title.isBlank()) return coverXml to false
        val full = if (subtitle.isBlank()) title else "$title\n$subtitle"
        val shapes = SHAPE_RE.findAll(coverXml).toList()
        val declared = coverSlots.firstOrNull { s -> shapes.getOrNull(s.shapeIndex)?.value?.let(::isTitleShape) == true }
        val slot = declared ?: run {
            val rects = shapeRects(coverXml)
            val placed = coverSlots.filter { s -> shapes.getOrNull(s.shapeIndex)?.value?.contains("<p:ph") == true && rects[s.shapeIndex] == null }
            if (placed.size == 1) placed.first()
            else coverSlots.minByOrNull { rects[it.shapeIndex]?.y ?: Long.MAX_VALUE }
        }
        slot ?: return coverXml to false
        var idx = -1
        // The counter starts at -1 and is pre-incremented, so the first `<p:sp>` is index 0. This
        // numbering matches the findAll list that shapeIndex was checked against.
        val out = SHAPE_RE.replace(coverXml) { m -> if (++idx == slot.shapeIndex) m.value.replaceSlotRun(full) else m.value }
        return out to true
    }

    /** The shape with its text replaced by [text], one paragraph per line. */
    private fun String.replaceSlotRun(text: String): String = setShapeText(this, text)

    /**
     * Gives every table cell the shrink-to-fit body: `spAutoFit` is removed and `noAutofit`
     * is replaced by a `normAutofit` at half font size.
     */
    private fun autofitTableCells(xml: String): String {
        val noAutofit = Regex("<a:noAutofit\\s*/>|<a:noAutofit\\s*>.*?</a:noAutofit>", RegexOption.DOT_MATCHES_ALL)
        val spAutoFit = Regex("<a:spAutoFit\\s*/>|<a:spAutoFit\\s*>.*?</a:spAutoFit>", RegexOption.DOT_MATCHES_ALL)
        // DrawingML percentages are in thousandths, so 50000 is 50% font scale and 30000 is a 30%
        // line-spacing cut.
        val fit = "<a:normAutofit fontScale=\"50000\" lnSpcReduction=\"30000\"/>"
        // spAutoFit is stripped before noAutofit is replaced. A cell that declares neither keeps
        // its body unchanged.
        return TC_RE.replace(xml) { m -> noAutofit.replace(spAutoFit.replace(m.value, ""), fit) }
    }

    /**
     * Gives the shapes at [shapeIndices] (counted over the part's `<p:sp>` elements) the
     * shrink-to-fit body in place of any autofit they declare.
     */
    internal fun applyAutofit(xml: String, shapeIndices: Set<Int>): String {
        var idx = -1
        val fit = "<a:normAutofit fontScale=\"50000\" lnSpcReduction=\"30000\"/>"
        return SHAPE_RE.replace(xml) { m ->
            if (++idx !in shapeIndices) return@replace m.value
            // Only self-closed autofit elements are removed before the new one is inserted.
            val body = Regex("<a:(?:noAutofit|spAutoFit|normAutofit)\\b[^>]*/>").replace(m.value, "")
            // Insert the autofit into the body properties, opening a self-closed `<a:bodyPr/>`.
            Regex("<a:bodyPr\\b([^>]*?)(/?)>").replace(body) { b ->
                if (b.groupValues[2].isEmpty()) b.value + fit else "<a:bodyPr${b.groupValues[1]}>$fit</a:bodyPr>"
            }
        }
    }

    private fun isTitleShape(shapeXml: String): Boolean {
        val nameAttr = Regex("<p:cNvPr\\b[^>]*name=\"([^\"]*)\"").find(shapeXml)?.groupValues?.get(1)
        val ph = Regex("<p:ph\\b[^>]*>").find(shapeXml)?.value
        val role = ph?.let { Regex("\\btype=\"([^\"]*)\"").find(it)?.groupValues?.get(1) }
        return when (role) {
            "title", "ctrTitle" -> true
            // Only a shape without a declared placeholder type falls back to its name.
            null -> nameAttr?.startsWith("Title", ignoreCase = true) == true
            else -> false
        }
    }

    // First-run lookups used by uniformFonts: the Latin typeface, bold flag and size.
    private fun uniformFontsFirstLatin(s: String): String? =
        Regex("<a:latin\\b[^>]*typeface=\"([^\"]*)\"").find(s)?.groupValues?.get(1)

    private fun uniformFontsFirstBold(s: String): Boolean =
        Regex("<a:rPr\\b([^>]*)>").find(s)?.groupValues?.get(1)?.let { Regex("\\bb=\"1\"").containsMatchIn(it) } == true

    private fun uniformFontsFirstSize(s: String): String? =
        Regex("\\bsz=\"(\\d+)\"").find(s)?.groupValues?.get(1)

    /**
     * Makes the deck's fonts uniform. Every <a:latin> typeface in the slides
     * and in the masters/layouts becomes the most common typeface among the
     * assigned shapes (Calibri when none is found). On slides, title runs are
     * bold only if every voted title shape was bold, all other runs are set
     * non-bold; on every slide but the first, non-furniture runs take the most
     * common voted size.
     * Returns every part; parts in [skipParts] are passed through unchanged.
     */
    internal fun uniformFonts(
        parts: Map<String, ByteArray>,
        assigned: Map<Pair<String, Int>, String>,
        slideOrder: List<String>,
        titleIndices: Map<String, Int>,
        skipParts: Set<String>,
        voteAllBodyShapes: Boolean,
    ): Map<String, ByteArray> {
        val replaced = mutableListOf<String>()
        val boldVotes = mutableListOf<Boolean>()  // title-bold votes
        val sizeVotes = mutableListOf<String>()
        val firstSlide = slideOrder.firstOrNull()

        for (part in slideOrder) {
            val slideXml = String(parts[part] ?: continue, Charsets.UTF_8)
            val shapesInXml = SHAPE_RE.findAll(slideXml).toList()
            // only the assigned shapes of this slide vote, in shape order
            val assignedIndices = assigned.keys.filter { it.first == part }
            for ((partName, idx) in assignedIndices.sortedBy { it.second }) {
                // empty assignments vote only when voteAllBodyShapes is set
                val newText = assigned[partName to idx] ?: ""
                if (newText.isBlank() && !voteAllBodyShapes) continue
                // Indices count every <p:sp> in document order from 0. An assigned index past the
                // last shape casts no vote.
                val shapeXml = shapesInXml.getOrNull(idx)?.value ?: continue

                uniformFontsFirstLatin(shapeXml)?.let { replaced += it }
                // A slide with no entry in titleIndices has no title shape.
                if (idx == titleIndices[part]) {
                    boldVotes += uniformFontsFirstBold(shapeXml)
                }
                // title shapes and first-slide shapes don't vote on size
                if (part != firstSlide && idx != titleIndices[part]) {
                    uniformFontsFirstSize(shapeXml)?.let { sizeVotes += it }
                }
            }
        }
        // Ties go to the size voted first, since eachCount keeps first-seen order and maxByOrNull
        // keeps the first maximum. With no size votes this is null and no slide's sizes change.
        val votedSize = sizeVotes.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
        val target = replaced.groupingBy { it }.eachCount()
            .maxByOrNull { it.value }?.key
            ?: "Calibri"
        // With no title votes, titles are non-bold.
        val titlesBold = boldVotes.isNotEmpty() && boldVotes.all { it }

        val latinRe = Regex("(<a:latin\\b[^>]*typeface=\")[^\"]*(\")")
        val runPropsRe = Regex("<(a:(?:rPr|defRPr|endParaRPr))\\b([^>]*)>")
        val result = LinkedHashMap<String, ByteArray>()
        for ((name, bytes) in parts) {
            // Skipped parts are copied as-is, even slides.
            if (name in skipParts) {
                result[name] = bytes
                continue
            }
            val newBytes = if (SLIDE_RE.matches(name)) {
                val slideXml = String(bytes, Charsets.UTF_8)
                normalizeSlide(latinRe, runPropsRe, target, titlesBold, slideXml,
                    titleIndices[name], if (name == firstSlide) null else votedSize,
                    furnitureShapeIndices(slideXml, slideSize(parts)))
                    .toByteArray(Charsets.UTF_8)
            } else if (isMasterOrLayout(name)) {
                normalize(latinRe, runPropsRe, target,
                    String(bytes, Charsets.UTF_8)).toByteArray(Charsets.UTF_8)
            } else bytes
            result[name] = newBytes
        }
        return result
    }

    /** sets b= on a run-properties tag: replaces an existing b or adds it */
    internal fun setWeight(prefix: String, attrs: String, b: String): String {
        val bAttr = Regex("""\bb="[^"]*"""")
        return when {
            attrs.contains(bAttr) -> "<$prefix" + bAttr.replace(attrs, """b="$b"""") + ">"
            // The captured attrs of a self-closing tag end in "/", so the new attribute goes
            // before it to keep the tag self-closing.
            attrs.trimEnd().endsWith("/") ->
                "<$prefix" + attrs.trimEnd().dropLast(1) + """ b="$b"/>"""
            else -> """<$prefix$attrs b="$b">"""
        }
    }

    /** sets sz= on a run-properties tag: replaces an existing sz or adds it */
    private fun setSize(prefix: String, attrs: String, sz: String): String {
        val szAttr = Regex("""\bsz="[^"]*"""")
        return when {
            attrs.contains(szAttr) -> "<$prefix" + szAttr.replace(attrs, """sz="$sz"""") + ">"
            attrs.trimEnd().endsWith("/") ->
                "<$prefix" + attrs.trimEnd().dropLast(1) + """ sz="$sz"/>"""
            else -> """<$prefix$attrs sz="$sz">"""
        }
    }

    /**
     * Masters and layouts get the typeface and non-bold runs, but their sizes are left alone.
     */
    private fun normalize(latinRe: Regex, runPropsRe: Regex,
                          font: String, xml: String): String =
        runPropsRe.replace(latinRe.replace(xml) { it.groupValues[1] + font + it.groupValues[2] }) {
            setWeight(it.groupValues[1], it.groupValues[2], "0")
        }

    private fun normalizeSlide(latinRe: Regex, runPropsRe: Regex, font: String,
                               bold: Boolean, xml: String, titleIdx: Int?,
                               cap: String? = null,
                               furniture: Set<Int> = emptySet()): String {
        val withFonts = latinRe.replace(xml) {
            it.groupValues[1] + font + it.groupValues[2]
        }
        // (start, end, shape index) of each shape, to find the shape a tag sits in
        val shapeSpans = SHAPE_RE.findAll(withFonts).withIndex()
            .map { Triple(it.value.range.first, it.value.range.last, it.index) }.toList()
        val weighted = runPropsRe.replace(withFonts) { match ->
            val pos = match.range.first
            // range.last is inclusive. A tag outside every <p:sp> matches no shape, so it is never
            // treated as title and is non-bold.
            val shape = shapeSpans.firstOrNull { pos in it.first..it.second }
            val isTitle = shape != null && shape.third == titleIdx
            setWeight(match.groupValues[1], match.groupValues[2],
                if (isTitle && bold) "1" else "0")
        }
        if (cap == null) return weighted
        // Spans are recomputed because setWeight changed tag lengths, so the earlier offsets no
        // longer line up.
        val sizeShapeSpans = SHAPE_RE.findAll(weighted).withIndex()
            .map { Triple(it.value.range.first, it.value.range.last, it.index) }.toList()
        return runPropsRe.replace(weighted) { match ->
            val pos = match.range.first
            val shape = sizeShapeSpans.firstOrNull { pos in it.first..it.second }
            // Only furniture shapes keep their size. Tags outside any shape take the cap too.
            if (shape != null && shape.third in furniture) match.value
            else setSize(match.groupValues[1], match.groupValues[2], cap)
        }
    }

    private fun replaceShapes(xml: String, textsByIndex: Map<Int, String>,
                              widthsByIndex: Map<Int, Long>? = null,
                              preserveIndices: Set<Int> = emptySet()): String {
        // Starting at -1 makes the first shape index 0, the same numbering uniformFonts uses.
        var index = -1
        return SHAPE_RE.replace(xml) { match ->
            index++
            val text = textsByIndex[index]
            if (index in preserveIndices || text == null) match.value
            else setShapeText(match.value, text, widthsByIndex?.get(index))
        }
    }

    /** puts [text] into the shape's paragraphs, one paragraph per line, built from the first one */
    internal fun setShapeText(shape: String, text: String, maxWidthEMU: Long? = null): String {
        val paras = PARA_RE.findAll(shape).toList()
        if (paras.isEmpty()) return shape
        // Blank text still yields one empty paragraph, so the shape keeps a paragraph.
        var lines = if (text.isBlank()) listOf("") else text.split("\n")
        if (maxWidthEMU != null) {
            lines = lines.flatMap { wrapLine(it, maxWidthEMU, fontSizeOf(shape)) }
        }
        // With several lines, the copies drop the template's <a:lnSpc>. A single line keeps it.
        val template = if (lines.size > 1)
            Regex("<a:lnSpc>.*?</a:lnSpc>", RegexOption.DOT_MATCHES_ALL)
                .replace(paras.first().value) { "" }
        else paras.first().value
        val rebuilt = lines.joinToString("") { setParaText(template, it) }
        var first = true
        // All rebuilt paragraphs take the first paragraph's place, and every later paragraph is
        // removed.
        return PARA_RE.replace(shape) {
            if (first) {
                first = false
                rebuilt
            } else ""
        }
    }

    fun stripMarkdown(text: String): String {
        val plain = text.replace("**", "").replace("__", "").replace("`", "")
        // Only tight pairs are stripped: "*a b*" becomes "a b", but "a * b * c" is left unchanged.
        // Leading "#" marks are removed per line, so "## Title" becomes "Title".
        return Regex("\\*([^\\s*][^*]*[^\\s*]|[^\\s*])\\*")
            .replace(plain) { it.groupValues[1] }
            .split("\n")
            .joinToString("\n") { Regex("^#+\\s*").replace(it, "") }
    }

    /** the first run takes the line, the other runs are emptied */
    internal fun setParaText(para: String, line: String): String {
        var done = false
        return TEXT_RE.replace(para) {
            // Later runs are emptied, not removed, so their run properties stay. A paragraph
            // without <a:t> receives no text.
            if (done) "<a:t></a:t>"
            else {
                done = true
                "<a:t>" + escape(line) + "</a:t>"
            }
        }
    }

    internal fun escape(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * &amp; is decoded last, so "&amp;lt;" becomes "&lt;", not "<".
     */
    internal fun unescape(s: String): String =
        s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&")

    /** slide-space bounds of each shape that has them, by shape index */
    private fun shapeRects(xml: String): Map<Int, Rect> {
        val rects = HashMap<Int, Rect>()
        val spans = groupSpans(xml)
        var index = -1
        // Every shape advances the index, even one with no bounds, so the keys stay aligned with
        // shape order.
        for (match in SHAPE_RE.findAll(xml)) {
            index++
            val rect = slideRect(match.value, match.range.first, spans) ?: continue
            rects[index] = rect
        }
        return rects
    }

    internal data class Rect(val x: Long, val y: Long, val cx: Long, val cy: Long)

    /** Offset and extent of every picture in the part that has both. */
    private fun picRects(xml: String): List<Rect> {
        val picRe = Regex("<p:pic>.*?</p:pic>", RegexOption.DOT_MATCHES_ALL)
        val out = ArrayList<Rect>()
        for (m in picRe.findAll(xml)) {
            // The first matching a:off and a:ext inside the picture are used. A picture lacking
            // either is skipped.
            val off = OFF_RE.find(m.value) ?: continue
            val ext = EXT_RE.find(m.value) ?: continue
            out.add(
                Rect(
                    off.groupValues[1].toLong(), off.groupValues[2].toLong(),
                    ext.groupValues[1].toLong(), ext.groupValues[2].toLong(),
                )
            )
        }
        return out
    }

    /**
     * Pictures that overlap a slot's Y band and start inside it narrow the
     * slot to end just left of the nearest such picture. A narrowed width is
     * only reported when it keeps at least 30% of the slot's width.
     */
    private fun visibleWidths(xml: String, slotIdxs: Set<Int>): Map<Int, Long> {
        val slotRect = shapeRects(xml)
        val pics = picRects(xml)
        val out = HashMap<Int, Long>()
        for (idx in slotIdxs) {
            // Slots with no rectangle are left out of the result.
            val r = slotRect[idx] ?: continue
            var w = r.cx
            for (p in pics) {
                // Strict comparisons mean bands that only touch at an edge do not overlap.
                val overlaps = p.y < r.y + r.cy && r.y < p.y + p.cy
                // The picture's left edge must lie strictly inside the slot's horizontal span. A
                // picture starting at or left of the slot's left edge is ignored.
                val pictureAbove = p.x > r.x && p.x < r.x + r.cx
                if (overlaps && pictureAbove) {
                    w = minOf(w, p.x - r.x)
                }
            }
            // A width is reported only when a picture actually narrowed it, keeping at least 30%
            // of cx. With cx=1000, a picture starting at 250 leaves 250, which is below 300, so
            // nothing is reported.
            if (w < r.cx && w >= r.cx * 3 / 10) out[idx] = w
        }
        return out
    }

    /** Font size in hundredths of a point from the first rPr that sets sz; 1800 when none does. */
    private fun fontSizeOf(shape: String): Int {
        val m = Regex("<a:rPr[^>]*\\bsz=\"(\\d+)\"").find(shape)
        return m?.groupValues?.get(1)?.toIntOrNull() ?: 1800
    }

    /**
     * Greedy wrap of [line] on spaces into chunks whose estimated width fits
     * [maxWidthEMU], assuming an average glyph advance of half the font size.
     * Words longer than a line are hard-split. An empty line or a
     * non-positive width returns the line as a single chunk.
     */
    fun wrapLine(line: String, maxWidthEMU: Long, fontSizeHundredths: Int): List<String> {
        if (maxWidthEMU <= 0 || line.isEmpty()) return listOf(line)
        // The advance is half the font size, converted at 12700 EMU per point. For example, 1800
        // means 18 pt, which gives a 9 pt advance of 114300 EMU, so a width of 9144000 EMU fits 80
        // characters.
        val charWidth = (fontSizeHundredths / 100.0 * 0.5 * DensityMeasure.EMU_PER_PT).toLong().coerceAtLeast(1)
        val maxChars = (maxWidthEMU / charWidth).toInt().coerceAtLeast(1)
        val out = ArrayList<String>()
        val cur = StringBuilder()
        fun flush() { if (cur.isNotEmpty()) { out.add(cur.toString()); cur.setLength(0) } }
        for (word in line.split(" ")) {
            // Runs of spaces produce empty words, which are dropped, so spacing collapses to
            // single spaces.
            if (word.isEmpty()) continue
            if (word.length > maxChars) {
                flush()
                var rest = word
                while (rest.length > maxChars) {
                    out.add(rest.substring(0, maxChars))
                    rest = rest.substring(maxChars)
                }
                // The tail of a hard-split word starts the next chunk and may be joined by
                // following words.
                if (rest.isNotEmpty()) cur.append(rest)
            } else if (cur.isEmpty()) {
                cur.append(word)
            } else if (cur.length + 1 + word.length <= maxChars) {
                cur.append(" ").append(word)
            } else {
                flush()
                cur.append(word)
            }
        }
        flush()
        // A line of only spaces yields a single empty chunk.
        return if (out.isEmpty()) listOf("") else out
    }

    internal fun isMasterOrLayout(name: String) =
        MASTER_RE.matches(name) || LAYOUT_RE.matches(name)

    private fun countTableParas(xml: String): Int {
        var n = 0
        for (gf in GF_RE.findAll(xml)) {
            // Graphic frames without a table are left untouched here and in rewriteTableParas.
            if (!gf.value.contains("<a:tbl>")) continue
            for (tc in TC_RE.findAll(gf.value)) {
                n += PARA_RE.findAll(tc.value).count { TEXT_RE.containsMatchIn(it.value) }
            }
        }
        return n
    }

    private fun rewriteTableParas(xml: String, assigned: List<String>): String {
        var i = 0
        return GF_RE.replace(xml) { m ->
            if (!m.value.contains("<a:tbl>")) return@replace m.value
            m.value.replace(PARA_RE) { p ->
                val para = p.value
                if (!TEXT_RE.containsMatchIn(para)) return@replace para
                // Paragraphs take entries of assigned in document order. A list shorter than the
                // number of text paragraphs throws IndexOutOfBoundsException.
                val text = assigned[i++]
                val ppr = Regex("<a:pPr[^/>]*(?:/>|>.*?</a:pPr>)", RegexOption.DOT_MATCHES_ALL)
                    .find(para)?.value ?: ""
                val rPr = Regex("<a:rPr[^/>]*(?:/>|>.*?</a:rPr>)", RegexOption.DOT_MATCHES_ALL)
                    .find(para)?.value ?: ""
                "<a:p>$ppr<a:r>$rPr<a:t>${escape(text)}</a:t></a:r><a:endParaRPr lang=\"en-US\"/></a:p>"
            }
        }
    }

    /** Empties the text runs of connector shapes. */
    private fun blankConnectors(xml: String): String =
        CXN_RE.replace(xml) { m ->
            m.value.replace(TEXT_RE) { "<a:t></a:t>" }
        }

    /** Removes `<p:ph>` placeholder shapes that carry no text runs of their own. */
    internal fun stripEmptyPlaceholders(xml: String): String {
        val ph = Regex("<p:ph\\b[^>]*?(?:/>|>.*?</p:ph>)", RegexOption.DOT_MATCHES_ALL)
        return SHAPE_RE.replace(xml) { m ->
            val sp = m.value
            if (!ph.containsMatchIn(sp)) return@replace sp
            val hasContent = TEXT_RE.containsMatchIn(sp)
            // The whole shape is removed, not just its placeholder element.
            if (!hasContent) "" else sp
        }
    }

    /**
     * True when the shape's whole text, lower-cased and stripped of
     * surrounding dots, spaces, '!' and '-', is one of the watermark words.
     */
    internal fun isWatermarkShape(shapeXml: String): Boolean {
        val text = TEXT_RE.findAll(shapeXml).joinToString("") { it.groupValues[1] }
            .trim().lowercase(Locale.ROOT)
        // Only the entire text counts: "Draft!" matches, while "Draft copy" does not.
        return WATERMARK_WORDS.contains(text.trim('.', ' ', '!', '-'))
    }

    /** Drops shapes and connectors whose text is a watermark word ("Sample", "Draft", ...). */
    internal fun stripWatermarks(xml: String): String {
        val out = SHAPE_RE.replace(xml) { m -> if (isWatermarkShape(m.value)) "" else m.value }
        return CXN_RE.replace(out) { m -> if (isWatermarkShape(m.value)) "" else m.value }
    }

    internal fun zipParts(parts: Map<String, ByteArray>): ByteArray {
        val bos = ByteArrayOutputStream()
        ZipOutputStream(bos).use { zos ->

            val ct = "[Content_Types].xml"
            // The content-types part is written first, then every other part once, in map
            // iteration order.
            parts[ct]?.let { zos.putNextEntry(ZipEntry(ct)); zos.write(it); zos.closeEntry() }
            for ((name, data) in parts) {
                if (name == ct) continue
                zos.putNextEntry(ZipEntry(name))
                zos.write(data)
                zos.closeEntry()
            }
        }
        return bos.toByteArray()
    }

    data class Slot(
        val part: String,
        val shapeIndex: Int,
        val sample: String,
    )

    /** A group's span in the part XML together with its transform. */
    internal data class GroupSpan(val start: Int, val end: Int, val xfrm: GroupXfrm)

    internal data class GroupXfrm(
        val offX: Long, val offY: Long, val extCx: Long, val extCy: Long,
        val chOffX: Long, val chOffY: Long, val chExtCx: Long, val chExtCy: Long,
    )
}
