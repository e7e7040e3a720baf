package com.ralterel.app

object PptxFill {

    private val SHAPE_RE = Regex("<p:sp>.*?</p:sp>", RegexOption.DOT_MATCHES_ALL)
    // A picture shape (logo, photo, screenshot) - same `<...>.*?</...>` pattern as SHAPE_RE.
    private val PART_PIC_RE = Regex("<p:pic>.*?</p:pic>", RegexOption.DOT_MATCHES_ALL)
    // The image relationship id a photo's `<a:blip ...r:embed="...">` points at.
    private val PART_EMBED_RE = Regex("r:embed=\"([^\"]+)\"")

    internal val TC_RE = Regex("<a:tc[^>]*>.*?</a:tc>", RegexOption.DOT_MATCHES_ALL)

    private val CXN_RE = Regex("<p:cxnSp>.*?</p:cxnSp>", RegexOption.DOT_MATCHES_ALL)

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
}
