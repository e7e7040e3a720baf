/*
 * Decides whether an instruction asks for a poster, and checks a generated pptx against the
 * poster's words. posterGateIssues unzips the file through OverflowMeasure, then collects
 * plain-language issues in a fixed order: slide count, missing headline or body, headline size
 * against the page's largest, overflowing text boxes, and unreadable pictures.
 */
package com.ralterel.app

import kotlin.math.roundToInt

/**
 * PosterFill — the poster rules: which instructions ask for a poster, and the poster gate a
 * one-page poster deck passes (one slide, a headline in the largest type, body text, no text
 * box overflowing, every picture a readable image), plus the picture size and print
 * resolution helpers its notes quote.
 */
object PosterFill {

    /** A poster's words: the headline and the body lines under it. */
    data class PosterText(val headline: String, val body: List<String>)

    /** Does the instruction ask for a poster (or banner, flyer, leaflet)? A campaign that only
     *  mentions the posters it put up is a campaign deck, not a poster. */
    fun isPosterInstruction(instruction: String): Boolean {
        /**
         * The checks look for space-bounded words, so a term inside a longer word does not count.
         */
        val p = RomanUrduLexicon.padNorm(instruction)
        /**
         * Campaign wording wins: an instruction that mentions both a campaign and posters is not a
         * poster.
         */
        if (p.contains(" campaign ") || RomanUrduLexicon.containsAny(p, RomanUrduLexicon.KIND_CAMPAIGN)) return false
        return listOf(" poster ", " posters ", " banner ", " flyer ", " leaflet ").any { p.contains(it) }
    }

    /** (width, height) in pixels of a PNG, GIF or JPEG; null for anything else. */
    fun imageDimensions(bytes: ByteArray): Pair<Int, Int>? = ImageSize.of(bytes)

    /** The print resolution of [widthPx] pixels spread over [widthM] metres, in dots per inch. */
    fun effectiveDpiAt(widthPx: Int, widthM: Double = 1.0): Int = (widthPx / (widthM / 0.0254)).roundToInt()

    /**
     * Captures the text of each a:t run, whether or not the element has attributes.
     */
    private val A_T = Regex("""<a:t(?:\s[^>]*)?>([^<]*)</a:t>""")

    /** What keeps [bytes] from being the poster [poster] describes; empty when it passes. */
    fun posterGateIssues(bytes: ByteArray, poster: PosterText): List<String> {
        // A file that can't be unzipped yields this one issue and no others.
        val parts = runCatching { OverflowMeasure.unzipParts(bytes) }.getOrNull()
            ?: return listOf("the poster is not a readable pptx file")
        val slides = parts.keys.filter { Regex("ppt/slides/slide\\d+\\.xml").matches(it) }
        val issues = ArrayList<String>()
        if (slides.size != 1) issues += "a poster is one page — the file has ${slides.size} slides"
        if (poster.headline.isBlank()) issues += "the poster has no headline"
        if (poster.body.none { it.isNotBlank() }) issues += "the poster has no body text"
        // Only the lexically first slide name is examined. With no slides, the issues found so far
        // are returned.
        val slide = slides.minOrNull()?.let { parts.getValue(it).toString(Charsets.UTF_8) } ?: return issues
        // The headline's type is the largest on the page.
        val sizes = AgnosticFill.topSpans(slide, "a:p").map { (a, b) ->
            val p = slide.substring(a, b)
            val text = A_T.findAll(p).joinToString("") { AgnosticFill.unesc(it.groupValues[1]) }.trim()
            // sz is in hundredths of a point. A paragraph with no sz counts as 1800 (18 pt), and
            // one with several takes the largest.
            val size = Regex("\\ssz=\"(\\d+)\"").findAll(p).maxOfOrNull { it.groupValues[1].toInt() } ?: 1800
            text to size
        }.filter { it.first.isNotEmpty() }
        // The headline must match a paragraph's whole trimmed text. If none matches, the size
        // check is skipped.
        val head = sizes.firstOrNull { it.first == poster.headline.trim() }
        val largest = sizes.maxOfOrNull { it.second } ?: 0
        if (poster.headline.isNotBlank() && head != null && head.second < largest)
            // Integer division drops fractions, so 2450 against 4000 reads "24 pt against 40 pt".
            issues += "the headline is not the largest type on the poster (${head.second / 100} pt against ${largest / 100} pt)"
        // Text up to 1% over its box still passes.
        OverflowMeasure.pptxShapeFills(bytes).filter { it.fillFraction > 1.01 }.forEach {
            issues += "text overflows its box: ${it.slideLabel}, \"${it.name}\" needs ${it.neededHeightPt.toInt()} pt, the box holds ${it.innerHeightPt.toInt()} pt"
        }
        // Picture parts are matched by extension, ignoring case, and sorted so the issues come out
        // in a stable order.
        parts.keys.filter { it.startsWith("ppt/media/") && Regex("(?i)\\.(png|jpe?g|gif)$").containsMatchIn(it) }.sorted().forEach {
            if (imageDimensions(parts.getValue(it)) == null) issues += "the picture ${it.substringAfterLast('/')} is not a readable image"
        }
        return issues
    }
}
