package com.ralterel.app

/**
 * Reads the EXIF Orientation tag (0x0112) straight out of a JPEG's APP1 segment and
 * converts it to a rotation + flip. Pure byte parsing, no ExifInterface dependency.
 *
 * Returns null when there is no readable tag; then no transform should be applied.
 */
object ExifOrientation {

    /** EXIF orientation value, or null if absent / not a parsable EXIF JPEG. */
    fun orientation(bytes: ByteArray): Int? {
        if (bytes.size < 4 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) return null
        var i = 2
        // Each segment needs at least the 0xFF, the marker and a 2-byte length, hence i + 3.
        while (i + 3 < bytes.size) {
            if (bytes[i] != 0xFF.toByte()) return null // lost segment alignment
            val marker = bytes[i + 1].toInt() and 0xFF
            // The Exif APP1 block comes before image data, so the search stops at start-of-scan.
            if (marker == 0xDA || marker == 0xD9) return null // start-of-scan / end
            // These markers carry no length field, so only their 2 marker bytes are skipped.
            if (marker == 0x01 || marker in 0xD0..0xD7) { i += 2; continue } // standalone
            // The length counts its own 2 bytes but not the marker.
            val len = u16be(bytes, i + 2) ?: return null
            if (len < 2 || i + 2 + len > bytes.size) return null
            // After the length comes the 6-byte "Exif\0\0" header. TIFF data starts at i + 10 and
            // is len - 8 bytes long, so len 100 gives 92 bytes.
            if (marker == 0xE1 && len >= 8 &&
                bytes[i + 4] == 'E'.code.toByte() && bytes[i + 5] == 'x'.code.toByte() &&
                bytes[i + 6] == 'i'.code.toByte() && bytes[i + 7] == 'f'.code.toByte() &&
                bytes[i + 8] == 0.toByte() && bytes[i + 9] == 0.toByte()
            ) {
                return orientationFromTiff(bytes, tiffStart = i + 10, tiffLen = len - 8)
            }
            i += 2 + len
        }
        return null
    }

    /** Clockwise rotation in degrees to draw a photo the right side up. */
    fun rotationDegrees(orientation: Int?): Float = when (orientation) {
        6, 5 -> 90f
        3, 4 -> 180f
        8, 7 -> 270f
        else -> 0f // 1, 2, 0 (undefined), or unreadable
    }

    /** Whether the orientation is one of the four mirrored variants (2/4/5/7). */
    fun isFlipped(orientation: Int?): Boolean = orientation in setOf(2, 4, 5, 7)

    private fun u16be(b: ByteArray, at: Int): Int? {
        if (at < 0 || at + 1 >= b.size) return null
        return ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)
    }

    /** Walk the APP1>TIFF header to IFD0 and return tag 0x0112's value. */
    private fun orientationFromTiff(b: ByteArray, tiffStart: Int, tiffLen: Int): Int? {
        if (tiffStart + 8 > b.size || tiffStart + 8 > tiffStart + tiffLen) return null
        // "II" means little-endian and "MM" big-endian, and every later read follows this.
        val le = when {
            b[tiffStart] == 'I'.code.toByte() && b[tiffStart + 1] == 'I'.code.toByte() -> true
            b[tiffStart] == 'M'.code.toByte() && b[tiffStart + 1] == 'M'.code.toByte() -> false
            else -> return null
        }
        // TIFF offsets count from the TIFF header, not from the start of the file.
        fun end(off: Int) = tiffStart + off
        fun tell(off: Int): Int? {
            // Reads are bounded by both the array and the end of the APP1 segment.
            if (end(off) < 0 || end(off) + 1 >= b.size || end(off) + 1 >= tiffStart + tiffLen) return null
            return if (le) (b[end(off)].toInt() and 0xFF) or ((b[end(off) + 1].toInt() and 0xFF) shl 8)
            else ((b[end(off)].toInt() and 0xFF) shl 8) or (b[end(off) + 1].toInt() and 0xFF)
        }
        fun u32(off: Int): Int? {
            if (end(off) < 0 || end(off) + 3 >= b.size || end(off) + 3 >= tiffStart + tiffLen) return null
            val x = IntArray(4) { b[end(off) + it].toInt() and 0xFF }
            return if (le) x[0] or (x[1] shl 8) or (x[2] shl 16) or (x[3] shl 24)
            else (x[0] shl 24) or (x[1] shl 16) or (x[2] shl 8) or x[3]
        }
        // 42 is the TIFF magic number, read in the file's byte order.
        if (tell(2) != 42) return null // not a TIFF
        val ifd0 = u32(4) ?: return null
        val count = tell(ifd0) ?: return null
        for (idx in 0 until count) {
            // Entries follow the 2-byte count and are 12 bytes each: tag, type, count, then a
            // 4-byte value or offset.
            val entry = ifd0 + 2 + idx * 12
            val tag = tell(entry)
            if (tag == 0x0112) {
                val type = tell(entry + 2)
                if (type != 3) continue // SHORT only
                val cnt = u32(entry + 4)
                if (cnt == null || cnt < 1) continue
                val valueOff = entry + 8
                // A single SHORT sits in the first two bytes of the value field. That is the low
                // half of v when little-endian and the high half when big-endian, so big-endian
                // bytes 00 06 00 00 give 6.
                val raw = if (cnt == 1) {
                    val v = u32(valueOff) ?: return null // inline SHORT in the 4-byte value field
                    (if (le) v else v ushr 16) and 0xFFFF
                } else {
                    val at = u32(valueOff) ?: return null // offset to the real value
                    if (end(at) < 0 || end(at) + 1 >= b.size || end(at) + 1 >= tiffStart + tiffLen) return null
                    return if (le) (b[end(at)].toInt() and 0xFF) or ((b[end(at) + 1].toInt() and 0xFF) shl 8)
                    else ((b[end(at)].toInt() and 0xFF) shl 8) or (b[end(at) + 1].toInt() and 0xFF)
                }
                return raw
            }
        }
        return null
    }
}
