/*
 * Turns a PDF's text or its rendered pages into new documents. Text is split by contentOf into
 * heading-less sections and handed to the shared DeckPdf, DeckRenderers or DeckPptx renderers,
 * except in the "jpg" format, where textPages lays it out with StaticLayout and paints it onto
 * page-sized bitmaps. Page images skip the section model: each one becomes a Word page with a page
 * break before it, or a slide filled by a single picture.
 */
package com.ralterel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.ByteArrayOutputStream

/**
 * Documents made from a PDF's text or page images: the text (edited or recognised) saved as a
 * new document in a chosen format, and the rendered pages stacked into Word or PowerPoint.
 * Text documents go through the deck renderers, so they look like every other generated report.
 */
object PdfTextDoc {

    /** The formats a PDF's text or pages can be saved as, in the order the pickers list them. */
    val FORMATS: List<String> = listOf("pdf", "docx", "pptx", "xlsx", "jpg")

    /** One rendered page: JPEG [bytes] of [w]×[h] pixels. */
    class PageImage(val bytes: ByteArray, val w: Int, val h: Int)

    /** A Word document with each page image full width, one page each. */
    fun pageImagesDocx(pages: List<PageImage>): ByteArray {
        // Collects the Word body XML: one paragraph per image, plus one break paragraph between
        // images.
        val body = StringBuilder()
        pages.forEachIndexed { i, p ->
            // Height is bounded to the page's text area (770 pt) so a tall page is not pushed over.
            val width = minOf(DeckRenderers.TEXT_W_EMU, 770L * 12700 * p.w / maxOf(1, p.h))
            // The break goes before every page but the first, so the document never ends on an
            // empty page.
            if (i > 0) body.append("<w:p><w:r><w:br w:type=\"page\"/></w:r></w:p>")
            // Picture ids count from 1 in page order, the same order as the byte list passed to
            // docxPackage below.
            body.append("<w:p>${DeckRenderers.imageRun(i + 1, p.bytes, width)}</w:p>")
        }
        return DeckRenderers.docxPackage(body.toString(), pages.map { it.bytes })
    }

    /** A deck with one slide per page image, each fitted to the slide; [baseName] names the pictures. */
    fun pageImagesPptx(baseName: String, pages: List<PageImage>): ByteArray =
        DeckPptx.pptxPackage(pages.mapIndexed { i, p ->
            DeckPptx.Slide(DeckPptx.picture(2, "rId2", p.bytes, 0, 0, DeckPptx.SLIDE_W, DeckPptx.SLIDE_H)
                .replace("name=\"Photo 2\"", "name=\"${ReportBuilder.escape(baseName)} page ${i + 1}\""), listOf(p.bytes))
        })

    /** A PDF of [title] over [text]. */
    fun textPdf(title: String, text: String): ByteArray = DeckPdf.render(contentOf(title, "", text))

    /**
     * [text] as a document in [format], named after [title]: one file, or one JPEG per page for
     * "jpg". [baseName] is the source PDF's name, kept for the page images' names.
     */
    fun fromText(baseName: String, title: String, text: String, format: String, date: String): List<Pair<String, ByteArray>> {
        // The date becomes the sub-line under the title; textPdf passes an empty one instead.
        val content = contentOf(title, date, text)
        // Any format other than the four named ones, "jpg" or not, falls through to JPEG pages.
        // Those pages are named from baseName, not from the title.
        return when (format) {
            "pdf" -> listOf("$title.pdf" to DeckPdf.render(content))
            "docx" -> listOf("$title.docx" to DeckRenderers.docx(content))
            "pptx" -> listOf("$title.pptx" to DeckPptx.render(content))
            "xlsx" -> listOf("$title.xlsx" to DeckRenderers.xlsx(content))
            else -> textPages(title, text).mapIndexed { i, bytes -> "$baseName-text-p${i + 1}.jpg" to bytes }
        }
    }

    /** Blank-line separated blocks become the sections, with no headings of their own. */
    private fun contentOf(title: String, subLine: String, text: String): DeckContent =
        DeckContent(title, subLine,
            text.split(Regex("\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }.map { DeckSection("", it) },
            emptyList())

    /** The text drawn on A4-shaped white pages (1240×1754 px), cut between lines, as JPEGs. */
    private fun textPages(title: String, text: String): List<ByteArray> {
        // The text area is 1060×1574 px inside the 90 px margin.
        val w = 1240; val h = 1754; val margin = 90
        val paint = TextPaint().apply { color = Color.BLACK; textSize = 30f; isAntiAlias = true }
        // The title heads the first page, with a blank line between it and the text.
        val full = "$title\n\n$text"
        // Lines wrap at the text area's 1060 px width.
        val layout = StaticLayout.Builder.obtain(full, 0, full.length, paint, w - 2 * margin)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL).build()
        val out = ArrayList<ByteArray>()
        var line = 0
        // The out.isEmpty() test makes sure at least one page comes back, even if the layout has
        // no lines.
        while (line < layout.lineCount || out.isEmpty()) {
            // top is the pixel offset of this page's first line within the whole layout.
            val top = if (layout.lineCount == 0) 0 else layout.getLineTop(line)
            var last = line
            // Extends the page while the next line still ends within 1574 px of top. A page always
            // takes its first line, so a line taller than the area still moves the loop forward.
            while (last + 1 < layout.lineCount && layout.getLineBottom(last + 1) - top <= h - 2 * margin) last++
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            canvas.drawColor(Color.WHITE)
            canvas.save()
            // layout.draw paints the whole text, so the clip hides the lines that belong to
            // earlier and later pages.
            canvas.clipRect(margin, margin, w - margin, h - margin)
            // Shifts the layout up so the page's first line starts at the top margin.
            canvas.translate(margin.toFloat(), (margin - top).toFloat())
            layout.draw(canvas)
            canvas.restore()
            val bytes = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 88, bytes)
            // The bitmap is freed right after encoding, since every page gets a new one.
            bmp.recycle()
            out.add(bytes.toByteArray())
            // The next page starts with the first line that did not fit.
            line = last + 1
        }
        return out
    }
}
