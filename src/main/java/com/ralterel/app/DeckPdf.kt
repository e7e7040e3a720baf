/*
 * Lays out a deck as a single-column A4 PDF and returns its bytes. render draws the title, sub
 * line and a rule, then each section's heading and body, then any decodable photos under a
 * heading, then a footer line, all moving one shared y cursor down the page. Before each block is
 * drawn, ensureSpace checks its height, and when it would pass 36 points above the bottom edge,
 * newPage finishes the current page and starts another with y back at the top margin. The last
 * page is finished before the document is written out and closed.
 */
package com.ralterel.app

import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.ByteArrayOutputStream

/** Renders [DeckContent] to a PDF using the platform's built-in `PdfDocument`. */
object DeckPdf {

    private const val PAGE_W = 595   // A4 points
    private const val PAGE_H = 842
    private const val MARGIN = 36f

    fun render(content: DeckContent): ByteArray {
        val doc = PdfDocument()

        val titlePaint = TextPaint().apply { color = Color.parseColor("#0C5A36"); textSize = 20f; isFakeBoldText = true }
        val subPaint = TextPaint().apply { color = Color.parseColor("#5A6B76"); textSize = 11f }
        val headingPaint = TextPaint().apply { color = Color.parseColor("#0C5A36"); textSize = 13f; isFakeBoldText = true }
        val bodyPaint = TextPaint().apply { color = Color.BLACK; textSize = 11f }
        val footerPaint = TextPaint().apply { color = Color.parseColor("#5A6B76"); textSize = 9f }
        val rule = Paint().apply { color = Color.parseColor("#0C5A36"); strokeWidth = 2f }

        var pageNo = 0
        var page: PdfDocument.Page? = null
        var canvas: Canvas? = null
        var y = MARGIN

        // Must run before any drawing, because canvas stays null until the first page starts; page
        // numbers count up from 1.
        fun newPage() {
            page?.let { doc.finishPage(it) }
            pageNo++
            page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNo).create())
            canvas = page!!.canvas
            y = MARGIN
        }

        // Example: with y at 800 and a 20-point block, 820 exceeds 806, so a new page starts.
        fun ensureSpace(h: Float) { if (y + h > PAGE_H - 36f) newPage() }

        fun drawText(text: String, paint: TextPaint, gap: Float = 5f) {
            // Blank text draws nothing and leaves y unchanged, so an empty heading or body takes
            // no space.
            if (text.isBlank()) return
            // Wraps lines to the text width, 595 minus two 36-point margins, which is 523 points.
            val layout = StaticLayout.Builder
                .obtain(text, 0, text.length, paint, (PAGE_W - 2 * MARGIN).toInt())
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .build()
            ensureSpace(layout.height + gap)
            canvas!!.save(); canvas!!.translate(MARGIN, y); layout.draw(canvas!!); canvas!!.restore()
            y += layout.height + gap
        }

        newPage()
        drawText(content.title, titlePaint, 2f)
        drawText(content.subLine, subPaint, 8f)
        canvas!!.drawLine(MARGIN, y, PAGE_W - MARGIN, y, rule)
        y += 12f

        for (section in content.sections) {
            drawText(section.heading, headingPaint, 3f)
            drawText(section.body, bodyPaint, 10f)
        }

        // Photos: each scaled to the full text width, under a "Photos" heading; undecodable ones are skipped.
        if (content.photos.isNotEmpty()) {
            drawText("Photos", headingPaint, 6f)
            for (bytes in content.photos) {
                val bmp = runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull() ?: continue
                val drawW = PAGE_W - 2 * MARGIN
                // Example: a 1046-pixel-wide photo gets scale 0.5, so its 800-pixel height becomes
                // 400 points.
                val scale = drawW / bmp.width
                val drawH = bmp.height * scale
                ensureSpace(drawH + 10f)
                val dst = Rect(MARGIN.toInt(), y.toInt(), (MARGIN + drawW).toInt(), (y + drawH).toInt())
                canvas!!.drawBitmap(bmp, null, dst, null)
                y += drawH + 10f
            }
        }

        drawText("Generated with Safety Observer", footerPaint, 0f)
        // writeTo needs every started page to be finished, so the last open page is closed here.
        page?.let { doc.finishPage(it) }

        val out = ByteArrayOutputStream()
        doc.writeTo(out); doc.close()
        return out.toByteArray()
    }
}
