package com.ralterel.app

import kotlin.math.max
import kotlin.math.min

// The PptxFill object, split over several parts. This part covers reading the slide size, testing
// shapes against slide bounds, parsing group transforms, finding furniture shapes and listing the
// fillable text slots of a PPTX package.
//
// Members declared in other parts and used here:
//   fun contentFor(doc: GenDocument, alignSectionBodies: Boolean): List<String>
//   class GroupSpan
//   private class GroupXfrm
//   class Rect
//   class Slot
object PptxFill {

    private val SLIDE_RE = Regex("ppt/slides/slide(\\d+)\\.xml")
    private val SHAPE_RE = Regex("<p:sp>.*?</p:sp>", RegexOption.DOT_MATCHES_ALL)
    internal val PARA_RE = Regex("<a:p>.*?</a:p>", RegexOption.DOT_MATCHES_ALL)
    internal val TEXT_RE = Regex("<a:t>(.*?)</a:t>")
    internal val OFF_RE = Regex("<a:off x=\"(\\d+)\" y=\"(\\d+)\"/>")
    internal val EXT_RE = Regex("<a:ext cx=\"(\\d+)\" cy=\"(\\d+)\"/>")
    private val PART_PIC_RE = Regex("<p:pic>.*?</p:pic>", RegexOption.DOT_MATCHES_ALL)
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

}
