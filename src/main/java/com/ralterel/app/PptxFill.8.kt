package com.ralterel.app

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class PptxFill {

    private data class Rect(val x: Long, val y: Long, val cx: Long, val cy: Long)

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
        val charWidth = (fontSizeHundredths / 100.0 * 0.5 * 12700).toLong().coerceAtLeast(1)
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
                "<a:p>$ppr<a:r>$rPr<a:t>${xmlEscape(text)}</a:t></a:r><a:endParaRPr lang=\"en-US\"/></a:p>"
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
    private fun isWatermarkShape(shapeXml: String): Boolean {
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

    private fun zipParts(parts: Map<String, ByteArray>): ByteArray {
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
    private data class GroupSpan(val start: Int, val end: Int, val xfrm: GroupXfrm)

    private data class GroupXfrm(
        val offX: Long, val offY: Long, val extCx: Long, val extCy: Long,
        val chOffX: Long, val chOffY: Long, val chExtCx: Long, val chExtCy: Long,
    )

    companion object {
        private val SHAPE_RE = Regex("<p:sp>.*?</p:sp>", RegexOption.DOT_MATCHES_ALL)

        internal val PARA_RE = Regex("<a:p>.*?</a:p>", RegexOption.DOT_MATCHES_ALL)

        internal val TEXT_RE = Regex("<a:t>(.*?)</a:t>")

        internal val OFF_RE = Regex("<a:off x=\"(\\d+)\" y=\"(\\d+)\"/>")

        internal val EXT_RE = Regex("<a:ext cx=\"(\\d+)\" cy=\"(\\d+)\"/>")

        private val GF_RE = Regex("<p:graphicFrame>.*?</p:graphicFrame>", RegexOption.DOT_MATCHES_ALL)

        internal val TC_RE = Regex("<a:tc[^>]*>.*?</a:tc>", RegexOption.DOT_MATCHES_ALL)

        private val CXN_RE = Regex("<p:cxnSp>.*?</p:cxnSp>", RegexOption.DOT_MATCHES_ALL)

        private val MASTER_RE = Regex("ppt/slideMasters/slideMaster\\d+\\.xml")

        private val LAYOUT_RE = Regex("ppt/slideLayouts/slideLayout\\d+\\.xml")

        private val WATERMARK_WORDS = setOf("sample", "watermark", "draft", "specimen")
    }

}
