package com.ralterel.app

/**
 * Pure helpers for the PDF editing suite.
 *
 * Everything here is render-free and touches no Android API.
 */
object PdfEdit {

    /** Which kind of source document backs the editor. */
    enum class SourceKind { PDF, IMAGE }

    // ── PAGE PLAN ────────────────────────────────────────────────────────
    // A page is a reference to (source document, source page index) plus
    // a user rotation, so pages can be reordered, rotated, deleted, and pulled
    // in from other imported documents.

    /** A stable reference to one page of one imported source document. */
    data class PageRef(val source: Int, val page: Int)

    /** One page in the current plan, with any user rotation (0/90/180/270). */
    data class PlannedPage(val ref: PageRef, val rotation: Int = 0)

    /** Pure, index-stable operations over a page plan. */
    object PagePlan {

        /** A fresh plan covering every page of the given sources, in order. */
        fun of(sourcePages: List<Int>): List<PlannedPage> =
            sourcePages.flatMapIndexed { src, count ->
                (0 until count).map { PlannedPage(PageRef(src, it)) }
            }

        /**
         * Rotation steps clockwise by 90 and wraps, so 270 becomes 0. An out-of-range index
         * matches no page and returns an unchanged copy.
         */
        fun rotate(pages: List<PlannedPage>, index: Int): List<PlannedPage> =
            pages.mapIndexed { i, p ->
                if (i == index) p.copy(rotation = (p.rotation + 90) % 360) else p
            }

        /**
         * Removes by position, not by PageRef, so another copy of the same source page stays. An
         * out-of-range index removes nothing.
         */
        fun delete(pages: List<PlannedPage>, index: Int): List<PlannedPage> =
            pages.filterIndexed { i, _ -> i != index }

        /** Move the page at [from] to position [to]. Out-of-range is a no-op. */
        fun move(pages: List<PlannedPage>, from: Int, to: Int): List<PlannedPage> {
            // When from equals to, or either index is out of range, the caller's own list comes
            // back unchanged.
            if (from !in pages.indices || to !in pages.indices || from == to) return pages
            // Works on a copy so the caller's plan is never mutated.
            val out = pages.toMutableList()
            // removeAt shifts later pages left, then add puts the page at final index to, e.g.
            // [A,B,C] from 0 to 2 gives [B,C,A].
            out.add(to, out.removeAt(from))
            return out
        }

        /** Pull out only the page at [index] as a new one-page document. */
        fun extract(pages: List<PlannedPage>, index: Int): List<PlannedPage> =
            listOfNotNull(pages.getOrNull(index))

        /** Append all pages of a newly imported source at the end. */
        fun append(pages: List<PlannedPage>, sourceIndex: Int, pageCount: Int): List<PlannedPage> =
            pages + (0 until pageCount).map { PlannedPage(PageRef(sourceIndex, it)) }
    }

    // ── ANNOTATION OPS ───────────────────────────────────────────────────

    /** What an annotation op does. */
    enum class OpKind { TEXT, DRAW, HIGHLIGHT, STAMP }

    /** One annotation on a page. */
    data class Op(
        val kind: OpKind,
        val page: Int,
        val points: List<Pair<Float, Float>> = emptyList(), // DRAW: stroke path
        val text: String = "",                              // TEXT / STAMP label
        val color: Int = 0xFF0C5A36.toInt(),
        val size: Float = 14f,                              // text size / stroke width
    )

    /** Standard stamp labels. */
    val STAMPS = listOf("APPROVED", "REVIEWED", "RECEIVED", "URGENT", "COPY")

    // ── COMPRESSION PLAN ─────────────────────────────────────────────────

    /** Parameters for rendering pages at a desired size/quality. */
    data class CompressPlan(val scale: Float, val jpegQuality: Int)

    /** Map a user quality choice to a concrete render plan. */
    fun compressPlan(choice: String): CompressPlan =
        when (choice) {
            "high" -> CompressPlan(scale = 1.0f, jpegQuality = 90)
            "low"  -> CompressPlan(scale = 0.45f, jpegQuality = 55)
            else   -> CompressPlan(scale = 0.70f, jpegQuality = 75) // default
        }

    /**
     * Rough output-size ratio (output / original) a plan is expected to produce.
     * Area shrinks with scale² and bytes shrink with JPEG quality; this is an
     * estimate, not a guarantee. Clamped to 0.05..1.0.
     */
    fun estimatedRatio(choice: String): Double {
        // Any unrecognised choice falls through to the medium plan, so its ratio applies.
        val p = compressPlan(choice)
        // Example: medium scale 0.70 gives 0.49 of the original area.
        val areaFactor = (p.scale * p.scale).toDouble()
        // Example: medium 0.49 × 0.75 ≈ 0.37, low ≈ 0.11, high 0.9.
        val qualityFactor = p.jpegQuality / 100.0
        // None of the three plans reaches either bound, so the clamp never changes their values.
        return (areaFactor * qualityFactor).coerceIn(0.05, 1.0)
    }
}
