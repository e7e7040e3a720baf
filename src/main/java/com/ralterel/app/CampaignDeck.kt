package com.ralterel.app

/**
 * Campaign-deck rules that are testable off-device: photo-slot discovery and
 * placement on the template's slides, the contents page, and fallback
 * headings.
 */
object CampaignDeck {

    /** Campaign photos the deck has frames for; the rest go to the appendix. */
    const val MAX_PHOTOS = 8

    /**
     * matchEntire keeps rels and other files under ppt/slides out of the slide list.
     */
    private val SLIDE_RE = Regex("ppt/slides/slide(\\d+)\\.xml")
    private val PIC_RE = Regex("<p:pic>.*?</p:pic>", RegexOption.DOT_MATCHES_ALL)
    private val BLIP_SP_RE = Regex("<p:sp>.*?</p:sp>", RegexOption.DOT_MATCHES_ALL)
    private val BLIP_FILL_RE = Regex("<a:blipFill>")
    private val TEXT_RUN_RE = Regex("<a:t>(.*?)</a:t>")
    private val EMBED_RE = Regex("r:embed=\"([^\"]+)\"")
    /**
     * Expects Id to come before Target within each Relationship element.
     */
    private val REL_RE = Regex("Id=\"([^\"]+)\"[^>]*Target=\"([^\"]+)\"")
    private val RASTER = setOf("jpg", "jpeg", "png")

    /** A minimal placeholder PNG for frames left without a photo. */
    val BLANK_PNG: ByteArray = byteArrayOf(
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 1,
        0, 0, 0, 1, 8, 6, 0, 0, 0, 31, 21, -60, -119, 0, 0, 0, 11, 73, 68, 65, 84,
        120, -100, 99, 96, 0, 2, 0, 0, 5, 0, 1, 122, 94, -85, 63, 0, 0, 0, 0, 73,
        69, 78, 68, -82, 66, 96, -126,
    )

    /** Slide photo frames, in slide and document order, as media-part paths
     *  that carry a raster image. Each path is listed once. */
    fun photoSlots(parts: Map<String, ByteArray>): List<String> {
        val size = PptxFill.slideSize(parts)
        val slides = parts.keys
            .mapNotNull { SLIDE_RE.matchEntire(it)?.groupValues?.get(1)?.toIntOrNull() }
            .distinct().sorted()
        val slots = mutableListOf<String>()
        for (n in slides) {
            val xml = parts["ppt/slides/slide$n.xml"]?.toString(Charsets.UTF_8) ?: continue
            val rels = parts["ppt/slides/_rels/slide$n.xml.rels"]
                ?.toString(Charsets.UTF_8) ?: continue
            val relMap = REL_RE.findAll(rels).associate { it.groupValues[1] to it.groupValues[2] }
            val frames = mutableListOf<Pair<Int, String>>()
            for (m in PIC_RE.findAll(xml)) frames.add(m.range.first to m.value)
            // Shapes with a picture fill count as frames only when every
            // text run inside them is blank.
            for (m in BLIP_SP_RE.findAll(xml)) {
                if (BLIP_FILL_RE.containsMatchIn(m.value) &&
                    TEXT_RUN_RE.findAll(m.value).all { it.groupValues[1].isBlank() }) {
                    frames.add(m.range.first to m.value)
                }
            }
            if (frames.size > 1) frames.sortBy { it.first }
            for ((_, xmlFrag) in frames) {
                if (PptxFill.isOffSlide(xmlFrag, size)) continue
                val embed = EMBED_RE.find(xmlFrag)?.groupValues?.get(1) ?: continue
                val part = "ppt/" + (relMap[embed] ?: continue).removePrefix("../")
                // A part wired to several frames is listed once, at its first frame.
                if (part.substringAfterLast('.', "").lowercase() in RASTER &&
                    parts.containsKey(part) && part !in slots) slots.add(part)
            }
        }
        return slots
    }

    /** Place the deduplicated [photos] into the deck's photo frames in
     *  order. A frame's media part is overwritten the first time it is
     *  used; a later frame wired to the same part gets a new media part and
     *  relationship of its own. With [blankLeftovers], frames past the given
     *  photos get [BLANK_PNG]. With [fitAware], a frame showing a given photo crops it
     *  (centred) to the frame's own aspect, so the photo fills it undistorted. Returns the
     *  patched part map. */
    fun placePhotos(
        parts: Map<String, ByteArray>,
        photos: List<ByteArray>,
        blankLeftovers: Boolean = false,
        fitAware: Boolean = false,
    ): LinkedHashMap<String, ByteArray> {
        // Duplicate photos fill one frame, not two.
        val uniqueInput = PhotoPickStore.dedupe(photos)
        val out = LinkedHashMap(parts)
        val size = PptxFill.slideSize(parts)
        val slides = parts.keys
            .mapNotNull { SLIDE_RE.matchEntire(it)?.groupValues?.get(1)?.toIntOrNull() }
            .distinct().sorted()
        // New media parts are numbered past the highest existing imageN in ppt/media, whatever the
        // extension; with image1.png and image3.jpeg present, the first new part is image4.
        var nextMedia = 1 + (parts.keys
            .mapNotNull { Regex("ppt/media/image(\\d+)\\.").find(it)?.groupValues?.get(1)?.toIntOrNull() }
            .maxOrNull() ?: 0)
        var photoIdx = 0
        val usedSources = HashSet<String>()
        val frames = mutableListOf<Triple<Int, Int, String>>() // slide, offset, xml
        for (n in slides) {
            val xml = parts["ppt/slides/slide$n.xml"]?.toString(Charsets.UTF_8) ?: continue
            for (m in PIC_RE.findAll(xml)) frames.add(Triple(n, m.range.first, m.value))
            for (m in BLIP_SP_RE.findAll(xml)) {
                if (BLIP_FILL_RE.containsMatchIn(m.value) &&
                    TEXT_RUN_RE.findAll(m.value).all { it.groupValues[1].isBlank() }) {
                    frames.add(Triple(n, m.range.first, m.value))
                }
            }
        }
        // Pictures and picture-filled shapes are collected in two passes, so this restores slide
        // order, then document order within a slide.
        frames.sortWith(compareBy({ it.first }, { it.second }))
        var curSlide = -1
        var curXml = ""
        var curRels: String? = null
        var relMap = emptyMap<String, String>()
        var dirty = false
        val slideEdits = mutableListOf<Triple<Int, Int, String>>() // start, end (inclusive), newRefXml
        var lastRid = 0

        fun flushSlide() {
            // Slides with no shared-part edits keep their original XML and rels entries.
            if (curSlide < 0 || !dirty) return
            var x = curXml
            // Apply right-to-left so earlier offsets stay valid.
            for ((start, end, refXml) in slideEdits.sortedByDescending { it.first }) {
                x = x.substring(0, start) + refXml + x.substring(end + 1)
            }
            out["ppt/slides/slide$curSlide.xml"] = x.toByteArray(Charsets.UTF_8)
            // The rels entry is written only when the slide already had one.
            curRels?.let { out["ppt/slides/_rels/slide$curSlide.xml.rels"] = it.toByteArray(Charsets.UTF_8) }
        }

        for ((slide, offset, refXml) in frames) {
            if (slide != curSlide) {
                flushSlide()
                curSlide = slide
                // Frames only come from slides whose XML was found above, so this lookup is always
                // present.
                curXml = parts["ppt/slides/slide$slide.xml"]!!.toString(Charsets.UTF_8)
                curRels = parts["ppt/slides/_rels/slide$slide.xml.rels"]?.toString(Charsets.UTF_8)
                relMap = curRels?.let { r ->
                    REL_RE.findAll(r).associate { it.groupValues[1] to it.groupValues[2] }
                } ?: emptyMap()
                // New relationship ids continue past the slide's highest rIdN, so existing ids are
                // never reused; with rId2 and rId7, the next is rId8.
                lastRid = relMap.keys
                    .mapNotNull { Regex("rId(\\d+)").find(it)?.groupValues?.get(1)?.toIntOrNull() }
                    .maxOrNull() ?: 0
                dirty = false
                slideEdits.clear()
            }
            if (PptxFill.isOffSlide(refXml, size)) continue
            val embed = EMBED_RE.find(refXml)?.groupValues?.get(1) ?: continue
            // Targets are relative to ppt/slides, so "../media/image2.png" becomes
            // "ppt/media/image2.png". A slide with no rels file has an empty map, so all its
            // frames are skipped here.
            val part = "ppt/" + (relMap[embed] ?: continue).removePrefix("../")
            val ext = part.substringAfterLast('.', "").lowercase()
            if (ext !in RASTER || !parts.containsKey(part)) continue
            var bytes: ByteArray? = when {
                // A photo is consumed only by a frame that passed every check above, so skipped
                // frames never use up a photo.
                photoIdx < uniqueInput.size -> uniqueInput[photoIdx++]
                // Each frame gets its own copy of the placeholder.
                blankLeftovers -> BLANK_PNG.copyOf()
                else -> null
            }
            val shared: Boolean
            if (bytes != null) {
                // The first frame on a part overwrites it in place; any later frame on the same
                // part is routed to a new part below.
                shared = part in usedSources
                if (!shared) usedSources.add(part)
            } else {
                // A frame wired to an already replaced part keeps the
                // original image in a part of its own.
                bytes = if (part in usedSources) parts[part] else null
                shared = bytes != null
            }
            if (bytes == null) continue
            val fitted = if (fitAware && uniqueInput.any { it === bytes }) cropToFrame(refXml, bytes) else refXml
            if (!shared) {
                out[part] = bytes          // frame keeps its own media
                if (fitted != refXml) { slideEdits.add(Triple(offset, offset + refXml.length - 1, fitted)); dirty = true }
                continue
            }
            // Shared media part: give this frame a fresh part and relationship
            // so it doesn't show the image placed in another frame.
            val path = "ppt/media/image$nextMedia.$ext"
            out[path] = bytes
            val rid = "rId${++lastRid}"
            curRels = curRels?.replace("</Relationships>",
                "<Relationship Id=\"$rid\" " +
                    "Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\" " +
                    "Target=\"../media/image$nextMedia.$ext\"/></Relationships>")
            dirty = true
            // End is inclusive; a 40-character fragment at offset 100 spans 100..139, and
            // flushSlide resumes at 140.
            val end = offset + refXml.length - 1
            val newXml = Regex("r:embed=\"[^\"]+\"").replace(fitted, "r:embed=\"$rid\"")
            slideEdits.add(Triple(offset, end, newXml))
            nextMedia++
        }
        // The loop flushes only on a slide change, so the last slide needs this call.
        flushSlide()
        return out
    }

    /** [frameXml] with a centred `a:srcRect` crop that gives [photo] the frame's aspect. */
    private fun cropToFrame(frameXml: String, photo: ByteArray): String {
        val (w, h) = ImageSize.of(photo) ?: return frameXml
        val ext = Regex("<a:ext cx=\"(\\d+)\" cy=\"(\\d+)\"/>").find(frameXml) ?: return frameXml
        val frame = ext.groupValues[1].toDouble() / ext.groupValues[2].toDouble().coerceAtLeast(1.0)
        val pic = w.toDouble() / h
        // Thousandths of a percent cut from each side: a 2:1 photo in a square frame loses 25000
        // (a quarter) left and right.
        val cut = ((1 - minOf(frame / pic, pic / frame)) / 2 * 100000).toInt()
        if (cut <= 0) return frameXml
        val crop = if (pic > frame) "<a:srcRect l=\"$cut\" r=\"$cut\"/>" else "<a:srcRect t=\"$cut\" b=\"$cut\"/>"
        val cleaned = Regex("<a:srcRect\\b[^>]*/>").replace(frameXml, "")
        val blip = Regex("<a:blip\\b[^>]*/>|</a:blip>").find(cleaned) ?: return frameXml
        return cleaned.substring(0, blip.range.last + 1) + crop + cleaned.substring(blip.range.last + 1)
    }

    /**
     * Any heading containing "content" in any case counts, including "Table of Contents".
     */
    fun isContentsTitle(title: String) = title.contains("content", ignoreCase = true)

    /** Contents lines: the titles numbered from 1. */
    fun contentsLines(titles: List<String>): List<String> =
        titles.mapIndexed { i, t -> "${i + 1}. $t" }

    /** Prepends a "Contents" section listing the non-blank body headings;
     *  a leading contents section in the input is dropped first. */
    fun campaignSections(slideSections: List<GenSection>): List<GenSection> {
        // Only a contents section in first position is dropped.
        val body = if (slideSections.firstOrNull()?.let { isContentsTitle(it.heading) } == true)
            slideSections.drop(1) else slideSections
        // Blank headings are left out of the contents list but kept in the body.
        return listOf(GenSection("Contents", contentsLines(body.map { it.heading }
            .filter { it.isNotBlank() }))) + body
    }

    /** The input's campaign photos, deduplicated. */
    fun fillPhotos(input: HousePhotoInput): List<ByteArray> = PhotoPickStore.dedupe(input.campaign)

    /** Photos the deck has no frames for, for the appendix: campaign photos
     *  past [MAX_PHOTOS], good-practice photos past the first four. */
    fun appendixOverflow(
        formatId: String,
        campaign: List<ByteArray>,
        goodPractice: List<ByteArray>,
    ): List<ByteArray> = when (formatId) {
        "CAMPAIGN" -> PhotoPickStore.dedupe(campaign.drop(MAX_PHOTOS))
        "GOODPRACTICE" -> PhotoPickStore.dedupe(goodPractice.drop(4))
        else -> emptyList()
    }

    /** Campaign sections with default headings. */
    fun fallbackSections(): List<GenSection> = campaignSections(listOf(
        GenSection("About the Site"),
        GenSection("Why This Campaign Is Necessary"),
        GenSection("Steps We Took"),
        GenSection("Key Takeaways"),
    ))

}
