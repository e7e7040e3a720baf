package com.ralterel.app

// Byte-level removal of watermark artifact blocks from a PDF.
//
// What this strips:
//   /Artifact <</Type/Layout /Subtype/Watermark ...>> BDC ... EMC  ->  replaced by nothing.
//
// Everything outside the matched blocks is preserved byte-for-byte.
//
// What this leaves untouched:
//   - Annotation dicts with /Subtype/Watermark.
//   - Other artifact BDC blocks that aren't watermarks (only /Subtype/Watermark matches).
object WatermarkStrip {

    data class Result(val bytes: ByteArray, val removed: Int)

    // Matches:
    //   /Artifact <</Type/Layout /Subtype/Watermark ...>> BDC <stuff roughly anything> EMC
    // Non-greedy <stuff> so adjacent watermark blocks are matched separately.
    // Tolerant of whitespace between tokens.
    private val BDC = Regex(
        "/Artifact\\s*<<[^>]*?/Subtype\\s*/Watermark[^>]*?>>\\s*BDC(.*?)EMC",
        RegexOption.DOT_MATCHES_ALL
    )

    // Annot-side watermark signal: any dict with /Subtype/Watermark.
    // These are not stripped; they only count towards detection.
    private val ANNOT = Regex("/Subtype\\s*/Watermark")

    // Strip every Artifact BDC/EMC block whose dict contains /Subtype/Watermark.
    // Returns the cleaned bytes + the number of removed blocks.
    //
    // Latin-1 round trip keeps binary content byte-for-byte — UTF-8 would mangle
    // xref offsets and compressed streams.
    fun strip(pdf: ByteArray): Result {
        /**
         * Empty input comes back as the same array with zero removed.
         */
        if (pdf.isEmpty()) return Result(pdf, 0)
        var count = 0
        val text = String(pdf, Charsets.ISO_8859_1)
        /**
         * Each match drops the whole block from /Artifact through EMC inclusive, and count tallies
         * one per block.
         */
        val replaced = BDC.replace(text) {
            count++
            "" // splice in a zero-length string — removes the artifact block bytes
        }
        // If we never matched the BDC pattern but DID see a /Subtype/Watermark
        // dict, we still return the original bytes — annot dicts are not stripped.
        if (ANNOT.findAll(replaced).count() > 0 && count == 0) {
            return Result(pdf, 0)
        }
        /**
         * With nothing removed, the original array is returned rather than a re-encoded copy,
         * whether or not annotation markers remain.
         */
        if (count == 0) return Result(pdf, 0)
        /**
         * Latin-1 maps every char back to exactly one byte, so bytes outside removed blocks keep
         * their values and order.
         */
        return Result(replaced.toByteArray(Charsets.ISO_8859_1), count)
    }

    // Pure detection. Returns true if the PDF contains any watermark marker, either
    // a /Subtype/Watermark dict or a watermark artifact block.
    fun detect(pdf: ByteArray): Boolean {
        if (pdf.isEmpty()) return false
        val text = String(pdf, Charsets.ISO_8859_1)
        // Either marker alone is enough, so this can be true even when strip removes nothing.
        return ANNOT.containsMatchIn(text) || BDC.containsMatchIn(text)
    }
}
