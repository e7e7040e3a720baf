package com.ralterel.app

import java.io.IOException
import kotlin.jvm.internal.Ref

object PptxFill {

    private val SLIDE_RE = Regex("ppt/slides/slide(\\d+)\\.xml")

    /**
     * The match is non-greedy and spans newlines, so each match is one whole shape. Match order is
     * the shape index used throughout.
     */
    private val SHAPE_RE = Regex("<p:sp>.*?</p:sp>", RegexOption.DOT_MATCHES_ALL)

    private val GF_RE = Regex("<p:graphicFrame>.*?</p:graphicFrame>", RegexOption.DOT_MATCHES_ALL)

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
            val spRects = SHAPE_RE.findAll(x).mapNotNull { shapeRect(it.value, groups2, dims) }
            val gfRects = GF_RE.findAll(x).mapNotNull { frameRect(it.value, dims) }
            spRects + gfRects
        }

        val out = LinkedHashMap<String, ByteArray>()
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
            if (dropEmptyPlaceholders) xml = stripEmptyPlaceholders(xml)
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
                    if (shIndex.element in shadeSet && noText) "" else m.value
                }.toByteArray(Charsets.UTF_8)
            }
            result
        }

        // Photos go into the template's frames when any are given or leftovers are blanked.
        val afterPhotos = if (photos.isEmpty() && !blankLeftoverPhotos) afterEmpty
            else com.ralterel.app.CampaignDeck.placePhotos(afterEmpty, photos, blankLeftoverPhotos)
        // This pass follows the flag alone, not twoBox, so it runs even when the two-box deal fell
        // back to the positional fill.
        val afterTwoBox = if (!twoBoxPartition) afterPhotos
            else com.ralterel.app.PptxFill.twoBoxPartition(afterPhotos, slideParts, firstSlotOfSlide, keep, preserved)
        // Blank slides are dropped last, after photos and two-box layout have had their chance to
        // fill them.
        return com.ralterel.app.PptxFill.zipParts(if (removeBlankSlides)
            com.ralterel.app.PptxFill.removeBlankSlides(afterTwoBox) else afterTwoBox)
    }

}
