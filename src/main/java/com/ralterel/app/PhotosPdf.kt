package com.ralterel.app

import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream

/**
 * Builds a simple image-only PDF: one photo per A4 page with a small
 * "caption — i of n" header above it.
 */
object PhotosPdf {

    /**
     * Returns null for an empty list, and also when no photo decodes.
     */
    fun build(photos: List<ByteArray>, caption: String): ByteArray? {
        if (photos.isEmpty()) return null
        val doc = PdfDocument()
        val pageW = 595
        val pageH = 842 // A4 portrait, points
        val margin = 36f
        val headerH = 18f
        val textPaint = Paint().apply {
            color = 0xFF444444.toInt()
            textSize = 11f
            isAntiAlias = true
        }

        var pageNum = 0
        photos.forEach { bytes ->
            // Decode to a bitmap we can scale to fit the page's image area, but
            // skip any photo that cannot be decoded at all (corrupt/unsupported)
            // rather than writing a blank frame.
            val bmp = runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                .getOrNull() ?: return@forEach
            pageNum++

            val pageInfo = PdfDocument.PageInfo.Builder(pageW, pageH, pageNum).create()
            val page = doc.startPage(pageInfo)
            val canvas = page.canvas

            // Caption header.
            canvas.drawText("$caption — $pageNum of ${photos.size}", margin, margin, textPaint)

            // Image area below the header, scaled to fit while preserving aspect.
            val areaW = pageW - margin * 2
            // 842 − 72 − 36 = 734, and areaW = 595 − 72 = 523.
            val areaH = pageH - margin * 2 - headerH * 2
            // For a 4000×3000 photo, scale = min(0.1308, 0.2447) = 0.1308, giving 523×392. Small
            // images are scaled up.
            val scale = minOf(areaW / bmp.width, areaH / bmp.height)
            val drawW = bmp.width * scale
            val drawH = bmp.height * scale
            val left = (pageW - drawW) / 2f
            val top = margin + headerH + (areaH - drawH) / 2f
            canvas.drawBitmap(bmp, null, RectF(left, top, left + drawW, top + drawH), null)
            doc.finishPage(page)
            // Recycled only after finishPage, once the page no longer draws from it.
            bmp.recycle()
        }

        if (pageNum == 0) { doc.close(); return null } // nothing decodable -> no PDF
        val out = ByteArrayOutputStream()
        // The whole PDF is held in memory before it is returned.
        doc.writeTo(out)
        doc.close()
        return out.toByteArray()
    }
}
