/*
 * Shrinks a photo's encoded bytes to a JPEG whose long edge is at most maxDim, keeping the photo's
 * original name.
 */
package com.ralterel.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream

/**
 * Resizes a photo so its long edge fits [maxDim]: decode bounds → power-of-two
 * pre-subsample → Bitmap.createScaledBitmap to exactly fit → JPEG 85.
 * Returns null on any decode/encode failure.
 */
internal val AndroidDownscale: (CatalogPhoto, Int) -> CatalogPhoto? = downscale@{ p, maxDim ->
    try {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(p.bytes, 0, p.bytes.size, o)
        val w = maxOf(o.outWidth, o.outHeight)
        // Zero or negative bounds mean the bytes could not be read as an image.
        if (w <= 0) null else {
            var s = 1
            // Doubles s until the subsampled long edge is at most twice maxDim; for example,
            // 4000px with maxDim 1000 gives s=2, which decodes to about 2000px.
            while (w / s > maxDim * 2) s *= 2
            val bmp = BitmapFactory.decodeByteArray(
                p.bytes, 0, p.bytes.size, BitmapFactory.Options().apply { inSampleSize = s })
                ?: return@downscale null
            val scale = minOf(1.0, maxDim.toDouble() / maxOf(bmp.width, bmp.height))
            val nw = maxOf(1, (bmp.width * scale).toInt())
            val nh = maxOf(1, (bmp.height * scale).toInt())
            // An image that already fits (scale 1.0) skips the scaled copy.
            val scaled = if (nw == bmp.width && nh == bmp.height) bmp
                         else Bitmap.createScaledBitmap(bmp, nw, nh, true)
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
            // The subsampled source is recycled separately only when a distinct scaled copy
            // exists.
            if (scaled != bmp) bmp.recycle()
            scaled.recycle()
            CatalogPhoto(p.name, "image/jpeg", out.toByteArray())
        }
    } catch (e: Exception) { null }
}
