package com.ralterel.app

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Reads the master housekeeping deck's layout (banner tiles, section pages and
 * their photo media) from the unpacked PPTX parts, and formats the text the
 * fill writes into it.
 */
object HousekeepingDeck {

    class Area(val name: String, val route: Int, val hk: Int)
    class SectionSlide(val number: Int, val mediaParts: List<String>)
    class Section(val sampleTitle: String, val slides: List<SectionSlide>) {
        /**
         * Total photo slots across all pages of the section.
         */
        val capacity: Int get() = slides.sumOf { it.mediaParts.size }
    }

    const val ROUTE_LABEL = "Entrance / Exit Route Obstruction"
    const val HK_LABEL = "Housekeeping Issue"
    const val ROUTE_PHOTOS = 83
    const val HK_PHOTOS = 210
    const val ROUTE_SECTIONS = 22
    const val HK_SECTIONS = 25
    const val MASTER_SLOTS = 28

    // ── Deck geometry ────────────────────────────────────────────────────────
    //
    // Photo capacity of each section of the master deck, in section order, and
    // the deck's sample subtitles, one per master slot.
    val ROUTE_CAPACITIES = listOf(2, 1, 4, 7, 13, 3, 1, 5, 1, 2, 2, 5, 3, 2, 4, 6, 1, 1, 1, 7, 6, 6)
    val HK_CAPACITIES = listOf(1, 8, 33, 26, 3, 2, 4, 2, 2, 28, 7, 5, 5, 8, 8, 1, 4, 11, 4, 6, 3, 2, 14, 4, 19)
    val SAMPLE_TITLES = listOf(
        "SPA 1500", "Area 1800", "Area 2100", "Area 2200",
        "Area 3201", "Area 3202", "Area 3204", "Area 3205", "Area 3400", "Area 4501", "Area 4502", "Area 4503",
        "Area 4504", "Area 4505", "Area 4507", "Area 4508", "Area 4601", "Area 4701", "Area 4702", "Area 4703",
        "Area 4801", "Area 4802", "Area 4901", "Area 4902", "Area 4903", "SPA 6700", "Area 7100", "Support Room 7102",
    )
    private val TOKEN_RE = Regex("<p:sp>.*?</p:sp>|<p:pic>.*?</p:pic>", RegexOption.DOT_MATCHES_ALL)
    private val EMBED_RE = Regex("r:embed=\"([^\"]+)\"")
    private val REL_RE = Regex("Id=\"([^\"]+)\"[^>]*?Target=\"([^\"]+)\"")
    private val TILE_NAME_RE = Regex("Text \\d+")

    /** Date formats accepted by [dates], tried in order. */
    private val DATE_PATTERNS = listOf(
        "EEEE, dd MMMM yyyy", "d MMMM yyyy", "dd MMMM yyyy",
        "yyyy-MM-dd", "dd-MM-yyyy", "dd/MM/yyyy", "MM/dd/yyyy",
    )

    /** Areas from the report rows: name, route count and housekeeping count. Rows without a name are skipped. */
    fun areas(doc: HouseDoc): List<Area> {
        val out = mutableListOf<Area>()
        for (row in doc.rows) {
            val name = row.getOrElse(0) { "" }.trim()
            if (name.isEmpty()) continue
            out += Area(name, count(row.getOrElse(1) { "" }), count(row.getOrElse(2) { "" }))
        }
        return out
    }

    /** First integer in the cell; missing or negative values count as 0. */
    private fun count(cell: String): Int {
        // The sign is matched so that "-5" clamps to 0 instead of reading as 5. A value too large
        // for Int also gives 0.
        val n = Regex("-?\\d+").find(cell)?.value?.toIntOrNull() ?: 0
        return if (n >= 0) n else 0
    }

    private fun slideXml(parts: Map<String, ByteArray>, n: Int): String =
        parts["ppt/slides/slide$n.xml"]?.toString(Charsets.UTF_8).orEmpty()

    private fun relTargets(parts: Map<String, ByteArray>, n: Int): Map<String, String> =
        parts["ppt/slides/_rels/slide$n.xml.rels"]?.toString(Charsets.UTF_8).orEmpty().let { src ->
            buildMap {
                for (mm in REL_RE.findAll(src)) {
                    var target = mm.groupValues[2]
                    // Relationship targets are relative to ppt/slides/, so "../media/image1.png"
                    // becomes "ppt/media/image1.png". Other targets are kept unchanged.
                    if (target.startsWith("../")) target = "ppt/" + target.removePrefix("../")
                    put(mm.groupValues[1], target)
                }
            }
        }

    fun tileNames(parts: Map<String, ByteArray>, slide: Int): List<String> {
        val out = mutableListOf<String>()
        for (mm in TOKEN_RE.findAll(slideXml(parts, slide))) {
            val el = mm.value
            if (!el.startsWith("<p:sp") || !TILE_NAME_RE.matches(HouseFill.PptxForm.shapeName(el))) continue
            val paragraphs = HouseFill.PptxForm.shapeParagraphTexts(el)
            // Only shapes with exactly three paragraphs count as tiles. Others named "Text n" are
            // skipped.
            if (paragraphs.size != 3) continue
            // The tile name is its first two paragraphs; blank ones are dropped.
            out += listOf(paragraphs[0], paragraphs[1]).filter { it.isNotBlank() }.joinToString(" ")
        }
        return out
    }

    /** Media part names of a slide's pictures, in document order. */
    fun slideMedia(parts: Map<String, ByteArray>, slide: Int): List<String> {
        val rels = relTargets(parts, slide)
        return TOKEN_RE.findAll(slideXml(parts, slide))
            .map { it.value }
            .filter { it.startsWith("<p:pic") }
            .mapNotNull { pic ->
                EMBED_RE.find(pic)?.groupValues?.get(1)?.let { rels[it] }
            }
            .toList()
    }

    /** The area title a section page announces (its "Text 0" shape). */
    private fun detailTitle(parts: Map<String, ByteArray>, slide: Int): String {
        for (mm in TOKEN_RE.findAll(slideXml(parts, slide))) {
            val el = mm.value
            if (el.startsWith("<p:sp") && HouseFill.PptxForm.shapeName(el) == "Text 0") {
                return HouseFill.PptxForm.shapeText(el).trim()
            }
        }
        return ""
    }

    /** Header label of a detail page (first paragraph of its "Text 3" shape), or "". */
    private fun categoryLabel(parts: Map<String, ByteArray>, slide: Int): String {
        for (mm in TOKEN_RE.findAll(slideXml(parts, slide))) {
            val el = mm.value
            if (el.startsWith("<p:sp") && HouseFill.PptxForm.shapeName(el) == "Text 3") {
                return HouseFill.PptxForm.shapeParagraphTexts(el).firstOrNull()?.trim().orEmpty()
            }
        }
        return ""
    }

    /** Section title + ordered detail pages, walked in document order — adjacent
     * pages sharing a non-empty title are one section. */
    private fun sections(parts: Map<String, ByteArray>, range: IntRange): List<Section> {
        val result = mutableListOf<Section>()
        for (n in range) {
            val title = detailTitle(parts, n)
            val page = SectionSlide(n, slideMedia(parts, n))
            val current = result.lastOrNull()
            // Untitled pages never merge, so each page with an empty "Text 0" becomes its own
            // single-page section.
            if (current != null && title.isNotEmpty() && current.sampleTitle == title) {
                result[result.lastIndex] = Section(title, current.slides + page)
            } else {
                result += Section(title, listOf(page))
            }
        }
        return result
    }

    /** Capitalises every word but the last, which is kept as-is. */
    private fun titleCase(tile: String): String {
        val words = tile.split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Only a blank string has no words; it is returned unchanged.
        if (words.isEmpty()) return tile
        val head = words.dropLast(1).joinToString(" ") { w ->
            w.lowercase().replaceFirstChar { it.uppercase() }
        }
        // The blank filter drops the empty head of a one-word name. "SUPPORT ROOM 7102" gives
        // "Support Room 7102", and "7102" stays "7102".
        return listOf(head, words.last()).filter { it.isNotBlank() }.joinToString(" ")
    }

    // ── The data model for the deck this fill was built against ──────────────

    class Model(
        /** Full banner names, in master slide order — existing text[0]+text[1]. */
        val masterTileNames: List<String>,
        /** Display titles derived from the banner names. */
        val masterTitles: List<String>,
        val route: List<Section>,
        val hk: List<Section>,
        val routeLabel: String,
        val hkLabel: String,
    )

    fun derive(parts: Map<String, ByteArray>): Model {
        val tiles = tileNames(parts, 3)

        /**
         * Route pages are slides 7–38 and housekeeping pages are slides 40–95. Each category label
         * is read from the first page of its range.
         */
        val route = sections(parts, 7..38)
        val hk = sections(parts, 40..95)
        val sampleTitles = (route + hk).map { it.sampleTitle }.toSet()

        return Model(
            masterTileNames = tiles,
            masterTitles = tiles.map { tile ->
                val spaced = titleCase(tile)
                // Keep the raw name only when it, but not its title case, is a section title.
                if (spaced in sampleTitles || tile !in sampleTitles) spaced
                else tile
            },
            route = route,
            hk = hk,
            routeLabel = categoryLabel(parts, 7).ifBlank { ROUTE_LABEL },
            hkLabel = categoryLabel(parts, 40).ifBlank { HK_LABEL },
        )
    }

    // ── Section code derivation (the deck badge), per banner/sample name ─────

    /** The area code: the name's last whitespace token if it carries a digit. */
    fun codeOf(name: String): String {
        val last = name.trim().split(Regex("\\s+")).lastOrNull().orEmpty()
        // "Area North" has no digit in its last token, so it gets no code.
        return if (last.any { it.isDigit() }) last else ""
    }

    /** Upper-case text and the final code token kept apart for the badge. */
    fun tileParts(name: String): Pair<String, String> {
        val code = codeOf(name)
        if (code.isEmpty()) return name.trim().uppercase() to ""
        // The code is the last token of the trimmed name, so removeSuffix always strips it.
        // "Support Room 7102" gives ("SUPPORT ROOM", "7102").
        return name.trim().removeSuffix(code).trim().uppercase() to code
    }

    /** The chart badge (e.g. "AW 8120"): the prefix — initials of a multi-word
     * prefix, or a single word as-is — then the code. A bare "Area" prefix is
     * dropped. */
    fun chartCode(name: String): String {
        val code = codeOf(name)
        // With no code, the badge is the whole trimmed name.
        if (code.isEmpty()) return name.trim()
        val prefix = name.trim().removeSuffix(code).trim()
        // "Area 1800" gives "1800", "SPA 1500" gives "SPA 1500", and "Support Room 7102" gives "SR
        // 7102".
        if (prefix.equals("area", ignoreCase = true) || prefix.isEmpty()) return code
        if (!prefix.contains(' ')) return "$prefix $code"
        return prefix.split(Regex("\\s+"))
            .mapNotNull { it.firstOrNull()?.uppercaseChar() }
            .joinToString("") + " " + code
    }

    fun countLine(n: Int): String = when {
        // Zero and negative counts both read as "No photos".
        n <= 0 -> "No photos"
        n == 1 -> "1 photo"
        else -> "$n photos"
    }

    /**
     * Per-page photo-range caption: "Photos 1–3 of 7", plus a "Page k of n"
     * note when the section spans more than one page.
     */
    fun caption(start: Int, end: Int, total: Int, page: Int, pages: Int): String {
        // A single-photo range reads "Photos 4 of 7" rather than "Photos 4–4 of 7".
        val range = if (start == end) "Photos $start of $total"
                    else "Photos $start–$end of $total"
        return if (pages > 1) "$range   ·   Page $page of $pages" else range
    }

    /** The date in long ("Saturday, 11 July 2026") and short ("11 July 2026")
     * form, or null when the text is empty or matches none of [DATE_PATTERNS]. */
    fun dates(raw: String): Pair<String, String>? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        // Order matters: "dd/MM/yyyy" comes before "MM/dd/yyyy", so "03/04/2026" is read as 3
        // April.
        for (pattern in DATE_PATTERNS) {
            // Non-lenient parsing rejects impossible dates such as "31/02/2026" instead of rolling
            // them into March.
            val input = SimpleDateFormat(pattern, Locale.ENGLISH).apply { isLenient = false }
            val date = runCatching { input.parse(text) }.getOrNull() ?: continue
            // Reject partial parses that left much of the text unread.
            if (input.format(date).length < text.length - 2) continue
            return SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.ENGLISH).format(date) to
                SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH).format(date)
        }
        return null
    }

    /** Footer date for text [dates] could not read: everything after the first ", ", else the whole text. */
    fun footerDateFallback(raw: String): String =
        raw.trim().substringAfter(", ", raw.trim())

    fun areaWord(n: Int) = if (n == 1) "area" else "areas"

    fun photoWord(n: Int) = if (n == 1) "photo" else "photos"

}
