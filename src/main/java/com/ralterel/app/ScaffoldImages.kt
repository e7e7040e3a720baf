package com.ralterel.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Loads the scaffold catalog JSON and decodes type/component images from assets.
 */
object ScaffoldImages {

    /**
     * Entries are only ever added, never removed, so each decoded image and size pair stays in
     * memory for the life of the process.
     */
    private val imageCache = HashMap<String, Bitmap>()

    /** Loads + parses the catalog JSON, or null if the asset is missing/unparseable. */
    fun loadCatalog(context: Context): ScaffoldData? = try {
        // Any failure, whether opening, reading or parsing, yields null.
        val json = context.assets.open(ScaffoldCatalog.JSON_ASSET)
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        ScaffoldCatalog.parse(json)
    } catch (_: Exception) {
        null
    }

    /**
     * Decodes a scaffold image, memory-efficiently sub-sampled toward [reqPx]. Cached
     * per image and requested size.
     */
    fun decode(context: Context, image: String, reqPx: Int): Bitmap? {
        val key = "$image@$reqPx"
        imageCache[key]?.let { return it }
        val bmp = try {
            val asset = ScaffoldCatalog.imageAsset(image)
            // This first pass only fills in the dimensions and decodes no pixels.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.assets.open(asset).use { BitmapFactory.decodeStream(it, null, opts) }
            var sample = 1
            // Keep doubling while the halved width stays at least reqPx, capped at 32. For
            // example, width 4000 and reqPx 1200 give sample 2, a 2000-pixel decode.
            while (opts.outWidth / (sample * 2) >= reqPx && sample < 32) sample *= 2
            val opts2 = BitmapFactory.Options().apply { inSampleSize = sample }
            // The asset is reopened because the bounds pass consumed the first stream.
            context.assets.open(asset).use { BitmapFactory.decodeStream(it, null, opts2) }
        } catch (_: Exception) {
            null
        }
        // Failures are not cached, so a failed image is retried on the next call.
        if (bmp != null) imageCache[key] = bmp
        return bmp
    }
}
