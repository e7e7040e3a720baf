/*
 * Decodes photos into upright bitmaps capped at a given long edge and writes them back out as
 * JPEGs. All decoding goes through decodeBytes, which picks a power-of-two sample size from the
 * bounds, then applies the EXIF flip, the rotation and any remaining shrink in one matrix. Callers
 * keep the bitmap for display (thumbnails, the circular crop) or pass it to writeJpeg or
 * jpegBytes. stagePhoto and watermarkCopy first pass it through stamped, which darkens the bottom
 * band via PhotoStamp and draws text over it. Failures come back as null or false, not as
 * exceptions.
 */
package com.ralterel.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Photo decoding and staging: every bitmap comes out upright ([ExifOrientation]) and no larger
 * than the asked long edge; stored copies are JPEGs, optionally with the [PhotoStamp] band.
 */
object PhotoUtil {

    /** Long edge of a staged (stored) observation photo. */
    private const val STAGE_MAX = 2048
    /**
     * JPEG quality of staged and watermarked copies.
     */
    private const val STAGE_QUALITY = 90
    /** Long edge of a list thumbnail. */
    private const val THUMB_MAX = 256

    /** The photo upright, with its long edge at most [maxPx]; null when it can't be decoded. */
    fun decodeUpright(file: File, maxPx: Int): Bitmap? = try {
        // Reading the file is inside the try as well, so a missing file gives null just like a bad
        // image.
        decodeBytes(file.readBytes(), maxPx)
    } catch (_: Exception) {
        null
    } catch (_: OutOfMemoryError) {
        null
    }

    /** A small upright thumbnail for lists. */
    fun thumb(file: File): Bitmap? = decodeUpright(file, THUMB_MAX)

    /** The centre square of [src] cut to a circle (transparent outside). */
    fun circleCrop(src: Bitmap): Bitmap {
        // The circle's diameter is the shorter edge.
        val size = minOf(src.width, src.height)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val shader = BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // Shift so that the centre square of the source sits under the circle.
        shader.setLocalMatrix(Matrix().apply {
            // A 400×300 source gives size 300 and a shift of (−50, 0), which drops 50 px from each
            // side.
            setTranslate(-(src.width - size) / 2f, -(src.height - size) / 2f)
        })
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader }
        // Pixels outside the circle are never painted, so they stay transparent in the new bitmap.
        Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return out
    }

    /** Writes an upright JPEG copy of [src] with its long edge at most [maxPx]. */
    fun writeScaledCopy(src: File, dst: File, maxPx: Int, quality: Int): Boolean {
        val bmp = decodeUpright(src, maxPx) ?: return false
        return writeJpeg(bmp, dst, quality)
    }

    /**
     * Stores a picked or captured photo at [dst] as an upright JPEG. With [stamp] on, and the
     * source not already the stored file, the bottom band carries the capture time.
     */
    fun stagePhoto(src: File, dst: File, stamp: Boolean): Boolean {
        val bmp = decodeUpright(src, STAGE_MAX) ?: return false
        // A path that can't be resolved counts as a different file.
        val same = runCatching { src.canonicalPath == dst.canonicalPath }.getOrDefault(false)
        val out = if (PhotoStamp.shouldStamp(stamp, same)) {
            // lastModified reports 0 when the time is unknown, and then the current time is used.
            val taken = src.lastModified().takeIf { it > 0L } ?: System.currentTimeMillis()
            stamped(bmp, PhotoStamp.format(taken))
        } else bmp
        return writeJpeg(out, dst, STAGE_QUALITY)
    }

    /** Writes [src] to [dst] with [text] across a darkened band at the bottom. */
    fun watermarkCopy(src: File, dst: File, text: String): Boolean {
        val bmp = decodeUpright(src, STAGE_MAX) ?: return false
        return writeJpeg(stamped(bmp, text), dst, STAGE_QUALITY)
    }

    /** Upright JPEG bytes of the photo, long edge at most [maxPx]. */
    fun jpegBytesScaled(file: File, maxPx: Int, quality: Int): ByteArray? {
        val bmp = decodeUpright(file, maxPx) ?: return null
        return jpegBytes(bmp, quality)
    }

    /** The photo as it goes into a generated report: upright JPEG bytes within [maxPx]. */
    fun reportPhotoBytes(file: File, maxPx: Int, quality: Int): ByteArray? =
        jpegBytesScaled(file, maxPx, quality)

    /**
     * The image turned the right way up by its EXIF orientation, re-encoded as JPEG. Bytes that
     * need no turn, or that can't be decoded, come back unchanged.
     */
    fun uprightBytes(bytes: ByteArray): ByteArray {
        val o = ExifOrientation.orientation(bytes)
        // Bytes that are already upright are returned as they are, which avoids a lossy re-encode.
        if (ExifOrientation.rotationDegrees(o) == 0f && !ExifOrientation.isFlipped(o)) return bytes
        return try {
            // Int.MAX_VALUE means no sampling and no shrink, only the turn.
            val bmp = decodeBytes(bytes, Int.MAX_VALUE) ?: return bytes
            // A failed encode also falls back to the original bytes.
            jpegBytes(bmp, 92) ?: bytes
        } catch (_: OutOfMemoryError) {
            bytes
        }
    }

    /** Decodes with the smallest power-of-two sampling that keeps the long edge ≥ [maxPx]. */
    private fun decodeBytes(bytes: ByteArray, maxPx: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // inJustDecodeBounds reads only the dimensions, without allocating pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val long = maxOf(bounds.outWidth, bounds.outHeight)
        // Undecodable data leaves the bounds non-positive, which ends the decode here.
        if (long <= 0) return null
        var sample = 1
        // A 4000 px long edge with maxPx 1024 stops at sample 2, since 4000/4 = 1000 is below
        // 1024. The decode runs at 2000 px, and the matrix then shrinks by 0.512 to exactly 1024.
        while (long / (sample * 2) >= maxPx) sample *= 2
        val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val o = ExifOrientation.orientation(bytes)
        val m = Matrix()
        // The mirror is applied before the rotation; postRotate after postScale keeps that order.
        if (ExifOrientation.isFlipped(o)) m.postScale(-1f, 1f)
        m.postRotate(ExifOrientation.rotationDegrees(o))
        // The factor only ever shrinks, so a small image is never enlarged.
        val scale = minOf(1f, maxPx.toFloat() / maxOf(raw.width, raw.height))
        if (scale < 1f) m.postScale(scale, scale)
        // With nothing to change, the decoded bitmap is returned without a copy.
        if (m.isIdentity) return raw
        return Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
    }

    /** A mutable copy of [src] with the [PhotoStamp] band and [text] drawn in it. */
    private fun stamped(src: Bitmap, text: String): Bitmap {
        // The copy is mutable so that pixels and text can be written into it.
        val bmp = src.copy(Bitmap.Config.ARGB_8888, true)
        val w = bmp.width; val h = bmp.height
        // The whole image is held as one int per pixel, so a 2048×1536 photo needs a 3 145
        // 728-entry array.
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        PhotoStamp.applyBand(px, w, h)
        bmp.setPixels(px, 0, w, 0, 0, w, h)
        // The band is never taller than the photo.
        val band = minOf(PhotoStamp.bandHeightPx(h), h)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            typeface = Typeface.DEFAULT_BOLD
            textSize = PhotoStamp.textSizePx(band)
        }
        // Shrinks long texts so they stay inside the photo.
        val room = w - band * 0.6f
        val width = paint.measureText(text)
        // The size shrinks in proportion. With room 940 px and a measured width of 1200 px, it
        // becomes 940/1200 of the starting size.
        if (width > room && width > 0f) paint.textSize = paint.textSize * room / width
        // ascent is negative and descent positive, so subtracting their half-sum centres the
        // glyphs vertically in the band.
        val baseline = h - band / 2f - (paint.descent() + paint.ascent()) / 2f
        Canvas(bmp).drawText(text, band * 0.3f, baseline, paint)
        return bmp
    }

    /**
     * null when the encoder reports failure.
     */
    private fun jpegBytes(bmp: Bitmap, quality: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        return if (bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)) out.toByteArray() else null
    }

    private fun writeJpeg(bmp: Bitmap, dst: File, quality: Int): Boolean = try {
        // Creates any missing parent folders. The result is what compress reports, and any
        // exception gives false.
        dst.parentFile?.mkdirs()
        FileOutputStream(dst).use { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    } catch (_: Exception) {
        false
    }
}
