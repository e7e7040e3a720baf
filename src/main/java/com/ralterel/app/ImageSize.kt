package com.ralterel.app

// Zero-dependency image dimension sniffing (PNG IHDR + GIF LSD + JPEG SOF).
// Pure byte reads.
object ImageSize {

    /** (width, height) for PNG / GIF / JPEG, or null for anything unknown. */
    fun of(bytes: ByteArray): Pair<Int, Int>? {
        // PNG: bytes 16..23 = IHDR width,height (big-endian int32).
        if (bytes.size >= 24 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte()) {
            // The 0xFF masks undo Kotlin's signed Byte, so 0x80 and above are not sign-extended.
            fun be32(o: Int): Int = ((bytes[o].toInt() and 0xFF) shl 24) or
                ((bytes[o + 1].toInt() and 0xFF) shl 16) or
                ((bytes[o + 2].toInt() and 0xFF) shl 8) or (bytes[o + 3].toInt() and 0xFF)
            val w = be32(16); val h = be32(20)
            if (w > 0 && h > 0) return w to h
        }
        // GIF: logical-screen width/height = bytes 6..9 (little-endian u16).
        if (bytes.size >= 10 && bytes[0] == 'G'.code.toByte() && bytes[1] == 'I'.code.toByte()) {
            fun le16(o: Int): Int = (bytes[o].toInt() and 0xFF) or ((bytes[o + 1].toInt() and 0xFF) shl 8)
            val w = le16(6); val h = le16(8)
            if (w > 0 && h > 0) return w to h
        }
        // JPEG: scan marker segments for the SOF frame (FFC0..FFCF except C4/C8/CC).
        if (bytes.size >= 4 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) {
            fun be16(o: Int): Int = ((bytes[o].toInt() and 0xFF) shl 8) or (bytes[o + 1].toInt() and 0xFF)
            var i = 2
            // Keeps i+8 in bounds, since the SOF read below touches bytes up to i+8.
            while (i + 8 < bytes.size) {
                if (bytes[i] != 0xFF.toByte()) { i += 1; continue }
                val mk = bytes[i + 1].toInt() and 0xFF
                if (mk in 0xC0..0xCF && mk != 0xC4 && mk != 0xC8 && mk != 0xCC) {
                    // The SOF payload is length(2), precision(1), height(2), width(2), so height
                    // comes before width.
                    val h = be16(i + 5); val w = be16(i + 7)
                    return if (w > 0 && h > 0) w to h else null
                }
                // A segment length below 2 is malformed.
                val len = be16(i + 2)
                if (len < 2) return null
                // The segment length counts its own two bytes but not the two marker bytes.
                i += 2 + len
            }
        }
        return null
    }
}
