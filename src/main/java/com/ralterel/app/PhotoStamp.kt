package com.ralterel.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Timestamp stamp on attached photos — a darkened bottom band and a date line
 * "dd MMM yyyy · hh:mm AM/PM".
 *
 * Only the band's pixels are modified; everything above is left untouched.
 */
object PhotoStamp {
    /** Backing darkening factor in the band. */
    const val KEEP = 0.45

    /** The stamp text for an epoch instant, in the given zone ("… · hh:mm AM"). */
    fun format(epochMs: Long, tz: TimeZone = TimeZone.getDefault()): String {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. Locale.US keeps
        // month names and AM/PM in English on any device.
        val f = SimpleDateFormat("dd MMM yyyy '·' hh:mm a", Locale.US)
        f.timeZone = tz
        return f.format(Date(epochMs))
    }

    /** Band height in pixels for an image of the given height. */
    fun bandHeightPx(imageH: Int): Int = (imageH / 16).coerceAtLeast(40)

    /**
     * Darken the bottom band in place. [pixels] is a packed 0xAARRGGBB buffer
     * of [w]×[h] with row length w, so row y starts at y*w. Alpha is kept.
     */
    fun applyBand(pixels: IntArray, w: Int, h: Int) {
        // Rows start at y*w, so a buffer shorter than w*h would index out of range.
        if (w <= 0 || h <= 0 || pixels.size < w * h) return
        val bandH = bandHeightPx(h)
        // The clamp covers images shorter than the 40 px minimum band.
        for (y in (h - bandH).coerceAtLeast(0) until h) {
            val row = y * w
            for (x in 0 until w) {
                val c = pixels[row + x]
                val a = (c ushr 24) and 0xFF
                // Each colour channel keeps 45%, so 200 becomes 90.
                val r = (((c ushr 16) and 0xFF) * KEEP).toInt()
                val g = (((c ushr 8) and 0xFF) * KEEP).toInt()
                val b = ((c and 0xFF) * KEEP).toInt()
                pixels[row + x] = (a shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
    }

    /**
     * Whether a save should stamp: the user toggle is on AND the picked source
     * differs from the saved destination.
     */
    fun shouldStamp(stampOn: Boolean, srcIsDst: Boolean): Boolean =
        stampOn && !srcIsDst

    /** Text size for a band height. */
    fun textSizePx(bandH: Int): Float = bandH * 0.46f
}
