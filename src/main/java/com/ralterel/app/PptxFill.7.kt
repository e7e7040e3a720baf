package com.ralterel.app

object PptxFill {

    private val SLIDE_RE = Regex("ppt/slides/slide(\\d+)\\.xml")
    private val SHAPE_RE = Regex("<p:sp>.*?</p:sp>", RegexOption.DOT_MATCHES_ALL)
    private val PARA_RE = Regex("<a:p>.*?</a:p>", RegexOption.DOT_MATCHES_ALL)
    private val TEXT_RE = Regex("<a:t>(.*?)</a:t>")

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

                firstLatin(shapeXml)?.let { replaced += it }
                // A slide with no entry in titleIndices has no title shape.
                if (idx == titleIndices[part]) {
                    boldVotes += firstBold(shapeXml)
                }
                // title shapes and first-slide shapes don't vote on size
                if (part != firstSlide && idx != titleIndices[part]) {
                    firstSize(shapeXml)?.let { sizeVotes += it }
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
    private fun setWeight(prefix: String, attrs: String, b: String): String {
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
    private fun setShapeText(shape: String, text: String, maxWidthEMU: Long? = null): String {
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
    private fun setParaText(para: String, line: String): String {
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

    private fun escape(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * &amp; is decoded last, so "&amp;lt;" becomes "&lt;", not "<".
     */
    private fun unescape(s: String): String =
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
}
