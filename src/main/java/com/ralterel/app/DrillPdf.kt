/*
 * Renders a prepared report Content into PDF bytes with Android's PdfDocument, drawing from top to
 * bottom with a running y cursor. Local helpers share the mutable page, canvas and y. newPage
 * finishes the previous page and resets y to the margin. ensureSpace starts a new page when the
 * next block would pass the bottom margin. drawText wraps text to the content width and advances
 * y. The order is fixed: title, rule, info lines, text sections, timeline, success line, sign-off
 * lines, then up to two photos, and the open page is finished before writeTo and close.
 */
package com.ralterel.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.ByteArrayOutputStream

/**
 * The unified Drill report PDF. Builds the structured [DrillPdfContent] into a multi-page PDF
 * with a shared layout, attaches the optional first-2 drill photos, and returns the bytes.
 */
object DrillPdf {
    /**
     * Page size in PDF points; content sits inside MARGIN on both sides, giving a content width of
     * 595 - 72 = 523.
     */
    private const val PAGE_W = 595
    private const val PAGE_H = 842
    private const val MARGIN = 36f
    private const val PHOTO_H = 168f   // maximum height per photo

    /**
     * photos are encoded image bytes; only the first two are considered, and any that
     * BitmapFactory cannot decode are skipped.
     */
    fun render(content: DrillPdfContent.Content, photos: List<ByteArray>): ByteArray {
        val doc = PdfDocument()
        var pageNo = 0
        var page: PdfDocument.Page? = null
        var canvas: Canvas? = null   // assigned by newPage() before first use
        var y = 0f

        val title = TextPaint().apply { color = Color.parseColor("#00263E"); textSize = 17f; isFakeBoldText = true }
        val sub   = TextPaint().apply { color = Color.parseColor("#5A6B76"); textSize = 10.5f }
        val head  = TextPaint().apply { color = Color.parseColor("#00263E"); textSize = 12f; isFakeBoldText = true }
        val body  = TextPaint().apply { color = Color.BLACK; textSize = 10.5f }
        val rule  = Paint().apply { color = Color.parseColor("#F5A600"); strokeWidth = 2.5f }

        // Must run once before any drawing, because drawText and the title rule dereference canvas
        // with !!.
        fun newPage() {
            page?.let { doc.finishPage(it) }
            pageNo++
            val info = PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNo).create()
            page = doc.startPage(info)
            canvas = page!!.canvas
            y = MARGIN
        }
        // The bottom limit is PAGE_H - MARGIN = 806; for example, y = 790 with needed = 20 starts
        // a new page, and the block is drawn at y = 36.
        fun ensureSpace(needed: Float) { if (y + needed > PAGE_H - MARGIN) newPage() }

        fun drawText(text: String, paint: TextPaint, gap: Float = 4f) {
            val width = (PAGE_W - 2 * MARGIN).toInt()
            val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).build()
            // The check uses the full wrapped height, so a multi-line paragraph moves to the next
            // page whole rather than being split.
            ensureSpace(layout.height + gap)
            canvas!!.save()
            // StaticLayout draws from its own origin, so the canvas is shifted to the cursor and
            // then restored, which keeps later absolute coordinates valid.
            canvas!!.translate(MARGIN, y)
            layout.draw(canvas)
            canvas!!.restore()
            y += layout.height + gap
        }
        fun section(label: String, lines: List<String>) {
            // An empty section prints no heading at all.
            if (lines.isEmpty()) return
            drawText(label, head, gap = 2f)
            lines.forEach { drawText(it, body) }
            y += 6f
        }

        newPage()
        drawText(content.title, title, gap = 2f)
        // The rule is drawn at the cursor just under the title, then y skips 10 so the info text
        // clears the stroke.
        canvas!!.drawLine(MARGIN, y, PAGE_W - MARGIN, y, rule); y += 10f
        content.info.forEach { drawText(it, sub, gap = 2f) }
        y += 6f

        section("Drill Scenario", content.scenario)
        section("Drill Preparation", content.preparation)

        // Timeline — compact one line per row.
        if (content.sequence.isNotEmpty()) {
            drawText("Time & Sequence of Drill", head, gap = 2f)
            // Blank fields are dropped before joining, so a row with only a time and an activity
            // prints "time — activity" with no empty separators.
            content.sequence.forEach { r ->
                drawText(
                    listOf(r.time, r.duration, r.activity, r.comment).filter { it.isNotBlank() }.joinToString(" — "),
                    body
                )
            }
            y += 6f
        }

        section("Conclusion / Suggestions for Improvement", content.conclusion)
        section("Action to be Taken", content.actions)
        section("Lessons Learned", content.lessons)

        // successful arrives uppercased from DrillPdfContent.build; any value other than YES or NO
        // leaves both boxes unticked.
        drawText(when (content.successful) {
            "YES" -> "Was the drill successful? ☒ Yes ☐ No"
            "NO"  -> "Was the drill successful? ☐ Yes ☒ No"
            else  -> "Was the drill successful? ☐ Yes ☐ No"
        }, body)
        y += 6f
        if (content.preparedLine.isNotBlank()) drawText("Prepared by: ${content.preparedLine}", body)
        if (content.approvedLine.isNotBlank()) drawText("Approved by: ${content.approvedLine}", body)

        // Up to 2 drill photos at the end.
        val used = photos.take(2)
        if (used.isNotEmpty()) {
            drawText("Drill Photos", head, gap = 2f)
            val maxW = (PAGE_W - 2 * MARGIN)
            for (bytes in used) {
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: continue
                // Reserves the maximum photo height plus the gap up front, so each photo lands
                // wholly on one page even when it turns out shorter.
                ensureSpace(PHOTO_H + 8f)
                // Fit to the content width, then cap the height and shrink the width to match.
                val scale = maxW / bmp.width
                val h = minOf(bmp.height * scale, PHOTO_H)
                val w = h / (bmp.height * scale) * maxW
                // Skips images whose scaled side is under one point, so createScaledBitmap never
                // receives a zero width or height.
                if (w < 1f || h < 1f) continue
                val x = (maxW - w) / 2f + MARGIN
                val dst = RectF(x, y, w + x, y + h)
                canvas!!.drawBitmap(Bitmap.createScaledBitmap(bmp, w.toInt(), h.toInt(), true), null, dst, null)
                y += h + 8f
            }
        }

        // Finishes the page that is still open, since PdfDocument needs every page finished before
        // writeTo.
        page?.let { doc.finishPage(it) }
        val out = ByteArrayOutputStream()
        doc.writeTo(out)
        // Closing releases the document; the bytes have already been written into out.
        doc.close()
        return out.toByteArray()
    }
}
