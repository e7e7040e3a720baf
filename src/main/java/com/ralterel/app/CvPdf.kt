/*
 * Renders a CV profile to A4 PDF bytes by walking the blocks from CvLayout.blocksFor and drawing
 * each one on an Android PdfDocument canvas. The local functions share mutable state: the current
 * page and canvas, the vertical cursor y, and the photo's bottom and width, which availW reads to
 * narrow text beside the photo. startPage finishes the previous page, resets that state and draws
 * the footer, and it must run before any block is drawn because every drawing call dereferences
 * canvas. Paragraph text is split across pages at line bounds, while headings and key–value rows
 * move whole to a new page. The last page is finished before the document is written out and
 * closed.
 */
package com.ralterel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.StaticLayout
import android.text.TextPaint
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Paginated A4 CV PDF renderer. The photo floats next to the header area but the text wrapping
 * width simply narrows while it overlaps; once text grows past the photo's bottom, full width is
 * restored. Page breaks are handled by slicing each paragraph's [StaticLayout] across pages.
 */
object CvPdf {

    /**
     * Sizes are in PDF points, so 595 by 842 is A4, and every y value below is measured in points
     * from the page top.
     */
    private const val PAGE_W = 595
    private const val PAGE_H = 842
    private const val MARGIN = 42f
    private val GREEN = Color.rgb(0x0C, 0x5A, 0x36)
    private val BLUE = Color.rgb(0x1F, 0x4E, 0x79)
    private val ORANGE = Color.rgb(0xF2, 0x6B, 0x21)
    private val DARK = Color.rgb(0x21, 0x21, 0x21)
    private val GRAY = Color.rgb(0x5A, 0x6B, 0x76)

    @Throws(IOException::class)
    fun render(profile: CvProfile, formatKey: String, photo: Bitmap?, tier: CvCompress.Tier): ByteArray {
        // Europass output uses the blue accent and every other format uses green, for headings,
        // the title and key labels.
        val accent = if (CvFormats.normalize(formatKey) == "EUROPASS") BLUE else GREEN
        val blocks = CvLayout.blocksFor(profile, formatKey)

        val pdf = PdfDocument()
        val tTitle = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD; textSize = 21f; color = accent }
        val tSub = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD; textSize = 12.5f; color = DARK }
        val tBody = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10.5f; color = DARK }
        val tHead = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD; textSize = 11.5f; color = Color.WHITE }
        val tKey = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD; textSize = 10.5f; color = accent }
        val headPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent; style = Paint.Style.FILL }
        val rulePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ORANGE; style = Paint.Style.FILL }
        val photoPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        var canvas: Canvas? = null
        var page: PdfDocument.Page? = null
        var pageNum = 0
        var y = MARGIN
        var photoBottom = 0f
        var photoWidth = 0f
        var topRuleDrawn = false

        // The width is fixed when a block starts, so text that begins beside the photo keeps the
        // narrow width for all its lines. With the 42-point margins the full width is 511, and
        // beside an 86-point photo it is 511 - 86 - 12 = 413.
        fun availW(): Float {
            val wrap = (PAGE_W - MARGIN) - MARGIN
            return if (y < photoBottom) wrap - photoWidth - 12f else wrap
        }

        // Photo state is cleared because the photo belongs only to the page it was drawn on.
        fun startPage() {
            if (page != null) pdf.finishPage(page!!)
            pageNum++
            page = pdf.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNum).create())
            canvas = page!!.canvas
            y = MARGIN
            photoBottom = 0f
            photoWidth = 0f
            // footer
            val f = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 8f; color = GRAY }
            canvas!!.drawText(
                "Generated with Safety Observer — ${CvFormats.info(formatKey).label} · Page $pageNum",
                MARGIN, PAGE_H - 24f, f,
            )
        }

        fun layoutOf(text: String, paint: TextPaint, width: Float): StaticLayout =
            StaticLayout.Builder.obtain(text, 0, text.length, paint, width.toInt())
                .setLineSpacing(0f, 1.12f).build()

        // The whole text is laid out once at the given width, then drawn in vertical slices, one
        // per page, until its full height has been placed.
        fun drawLayout(text: String, paint: TextPaint, x: Float, width: Float, after: Float) {
            val lay = layoutOf(text, paint, width)
            val total = lay.height
            if (total == 0) { y += after; return }
            var start = 0
            while (start < total) {
                val avail = (PAGE_H - MARGIN - y).toInt()
                if (avail <= 0) { startPage(); continue }
                // Example: y = 700 leaves avail = 842 - 42 - 700 = 100, so the slice ends at the
                // bottom of the last line ending at or above 100. coerceAtLeast(start + 1) keeps
                // the loop moving when no whole line fits.
                var end = if (total - start <= avail) total else {
                    val cut = start + avail
                    // cut at the bottom of the last line that fits entirely on this page
                    var line = lay.getLineForVertical(cut)
                    while (line >= 0 && lay.getLineBottom(line) > cut) line--
                    if (line >= 0) lay.getLineBottom(line).coerceAtLeast(start + 1) else cut
                }
                canvas!!.save()
                // The clip hides lines below the slice, and translating by -start puts the slice's
                // top at the cursor.
                canvas!!.clipRect(x, y, x + width, y + (end - start).toFloat())
                canvas!!.translate(x, y - start)
                lay.draw(canvas!!)
                canvas!!.restore()
                y += (end - start).toFloat()
                // A new page starts only while text remains, so after the last slice the cursor
                // stays on the current page.
                if (end < total) startPage()
                start = end
            }
            y += after
        }

        fun drawSection(title: String) {
            // A new page starts unless at least 46 points remain above the bottom margin.
            if (y + 46f > PAGE_H - MARGIN) startPage()
            y += 8f
            canvas!!.drawRect(MARGIN, y, MARGIN + availW(), y + 19f, headPaint)
            canvas!!.drawText(title.uppercase(), MARGIN + 6f, y + 14f, tHead)
            y += 25f
            // The orange rule is drawn once, under the first heading only, and never in Europass
            // output.
            if (!topRuleDrawn && CvFormats.normalize(formatKey) != "EUROPASS") {
                canvas!!.drawRect(MARGIN, y - 4f, MARGIN + availW(), y - 2.5f, rulePaint)
                topRuleDrawn = true
            }
        }

        startPage()
        for (b in blocks) {
            when (b) {
                is CvLayout.Block.Photo -> {
                    if (photo != null) {
                        // The photo is 86 points wide times the tier's scale and keeps its aspect
                        // ratio, so a 400×500 bitmap at scale 1 becomes 86×107.5. It is
                        // right-aligned and does not move y, so the blocks after it wrap beside
                        // it.
                        val targetW = tier.pdfPhotoScale * 86f
                        val h = targetW * photo.height / photo.width
                        if (y + h > PAGE_H - MARGIN) startPage()
                        val left = PAGE_W - MARGIN - targetW
                        canvas!!.drawBitmap(photo, null, RectF(left, y, left + targetW, y + h), photoPaint)
                        photoBottom = y + h
                        photoWidth = targetW
                    }
                }

                is CvLayout.Block.Title -> drawLayout(b.text, tTitle, MARGIN, availW(), 2f)

                is CvLayout.Block.Sub -> drawLayout(b.text, tSub, MARGIN, availW(), 2f)
                is CvLayout.Block.Para -> drawLayout(b.text, tBody, MARGIN, availW(), 5f)
                is CvLayout.Block.Bullet -> drawLayout("•  " + b.text, tBody, MARGIN + 10f, availW() - 10f, 3f)
                is CvLayout.Block.Kv -> {
                    // The label sits in a fixed 118-point column and the value wraps in the
                    // remaining width. The row moves whole to a new page instead of being split.
                    val valW = availW() - 118f
                    val lay = layoutOf(b.value, tBody, valW)
                    if (y + lay.height > PAGE_H - MARGIN) startPage()
                    canvas!!.drawText(b.label, MARGIN, y + 10f, tKey)
                    canvas!!.save()
                    canvas!!.translate(MARGIN + 118f, y)
                    lay.draw(canvas!!)
                    canvas!!.restore()
                    y += lay.height + 3f
                }

                is CvLayout.Block.Heading -> drawSection(b.text)
            }
        }
        page?.let { pdf.finishPage(it) }
        val out = ByteArrayOutputStream()
        pdf.writeTo(out)
        pdf.close()
        return out.toByteArray()
    }
}
