package com.ralterel.app

import kotlin.jvm.internal.Ref

object PptxFill {

    private val SLIDE_PART_RE = Regex("ppt/slides/slide(\\d+)\\.xml")
    private val PART_PIC_RE = Regex("<p:pic>.*?</p:pic>", RegexOption.DOT_MATCHES_ALL)
    private val PART_EMBED_RE = Regex("r:embed=\"([^\"]+)\"")
    private val PART_REL_RE = Regex("Id=\"([^\"]+)\"[^>]*Target=\"([^\"]+)\"")

    /**
     * Hand out [lines] in order to the slots of every part in [order] except [skipPart]: each slot
     * takes the line at [cursor], and the slot reached at position `slotCount - 1` takes all the
     * remaining lines joined. A part with an extra count in [extraCounts] then takes that many
     * more lines the same way into [extras].
     */
    private fun assignPositional(
        order: List<String>,
        skipPart: String,
        slotsByPart: Map<String, List<Slot>>,
        cursor: Ref.IntRef,
        slotCount: Int,
        lastSlot: Ref.ObjectRef<Pair<String, Int>>,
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

    private val PARA_RE = Regex("<a:p>.*?</a:p>", RegexOption.DOT_MATCHES_ALL)
    private val TEXT_RE = Regex("<a:t>(.*?)</a:t>")

    /** The shape's paragraphs, in order, each as its runs' visible text joined. */
    private fun shapeParagraphs(shapeXml: String): List<String> =
        PARA_RE.findAll(shapeXml).map { para ->
            TEXT_RE.findAll(para.value).joinToString("") {
                it.groupValues[1]
                    .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&apos;", "'")
            }
        }.toList()
}
