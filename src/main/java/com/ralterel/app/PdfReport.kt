/*
 * Renders a project's observation register into a multi-page A4 PDF, moving a single vertical
 * cursor down the current page. The local helpers newPage, ensureSpace and drawText share the
 * page, canvas and y variables. Every block first asks ensureSpace for its height, which finishes
 * the page and opens a fresh one when the block would cross the bottom margin. The header, project
 * block and counts come first, then each section's observations, and the last page is finished
 * before the document is written to the file.
 */
package com.ralterel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.File
import java.io.FileOutputStream

/**
 * Generates the project's "Observations & Actions" register as a multi-page A4 PDF with every
 * observation, finding type, action, owner, status and its photo(s).
 *
 * Built with android.graphics.pdf.PdfDocument (no external PDF library). Photos are embedded as
 * Android bitmaps decoded at up to 700 px.
 */
object PdfReport {

    private const val PAGE_W = 595     // A4 @ 72dpi
    private const val PAGE_H = 842
    /**
     * The margin applies on every side, so wrapped text is 595 - 72 = 523 points wide.
     */
    private const val MARGIN = 36f

    /**
     * When groups is null, all observations form one untitled section; reportDate is also passed
     * to store.counts for the summary figures.
     */
    fun write(
        outFile: File,
        project: Project,
        observations: List<Observation>,
        store: Store,
        reportDate: String,
        groups: List<Pair<String, List<Observation>>>? = null   // optional grouped sections
    ) {
        val doc = PdfDocument()
        var pageNo = 0
        var page: PdfDocument.Page? = null
        var canvas: Canvas? = null
        var y = 0f

        val orange = Color.parseColor("#F5A600")
        val navy = Color.parseColor("#00263E")
        val slate = Color.parseColor("#5A6B76")

        val titlePaint = TextPaint().apply { color = navy; textSize = 17f; isFakeBoldText = true }
        val metaPaint = TextPaint().apply { color = slate; textSize = 10.5f }
        val h2Paint = TextPaint().apply { color = navy; textSize = 12f; isFakeBoldText = true }
        val bodyPaint = TextPaint().apply { color = Color.BLACK; textSize = 10.5f }
        val rulePaint = Paint().apply { color = orange; strokeWidth = 2.5f }

        // The previous page is finished first, because PdfDocument allows only one open page at a
        // time. Page numbers start at 1 and y resets to the top margin.
        fun newPage() {
            page?.let { doc.finishPage(it) }
            pageNo++
            val info = PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNo).create()
            page = doc.startPage(info)
            canvas = page!!.canvas
            y = MARGIN
        }
        // For example, with y = 800 and h = 20, 820 exceeds 842 - 36 = 806, so a new page starts.
        // A block taller than a whole page still starts a page and then runs past its bottom.
        fun ensureSpace(h: Float) { if (y + h > PAGE_H - MARGIN) newPage() }

        // Text is laid out before drawing so its wrapped height is known. That lets the whole
        // block move to the next page instead of splitting, and save/restore undoes the translate
        // for later drawing.
        fun drawText(text: String, paint: TextPaint, after: Float = 4f) {
            val sl = StaticLayout.Builder.obtain(text, 0, text.length, paint, (PAGE_W - MARGIN * 2).toInt())
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).build()
            ensureSpace(sl.height + after)
            canvas!!.save()
            canvas!!.translate(MARGIN, y)
            sl.draw(canvas!!)
            canvas!!.restore()
            y += sl.height + after
        }

        newPage()
        drawText("H&S Scorecard Assessment — Observations & Actions", titlePaint, 2f)
        drawText("Safety Observer register  •  Generated $reportDate", metaPaint, 8f)
        canvas!!.drawLine(MARGIN, y, PAGE_W - MARGIN, y, rulePaint); y += 10f

        // Project block
        val proj = buildString {
            append("Project: ${project.name}\n")
            append("Contractor/Service Provider: ${project.contractor}\n")
            append("Asset: ${project.assetName}   •   Subsidiary: ${project.subsidiary}\n")
            append("Functional Group: ${project.functionalGroup}   •   Destination/Location: ${project.destinationLocation}\n")
            append("Program Number: ${project.programNumber}")
        }
        drawText(proj, bodyPaint, 8f)

        // The three counts are shown in order as open, closed and overdue.
        val (o, c, od) = store.counts(project.id, reportDate)
        drawText("Register summary: $o open  •  $c closed  •  $od overdue  •  ${observations.size} total", h2Paint, 10f)

        // If no grouping supplied, render one implicit section.
        val sections: List<Pair<String, List<Observation>>> =
            groups ?: listOf("" to observations)

        for ((title, obs) in sections) {
            // The implicit section and empty groups get no heading.
            if (title.isNotEmpty() && obs.isNotEmpty()) {
                ensureSpace(30f); y += 4f
                drawText(title, h2Paint, 6f)
            }
            for (ob in obs) {
                // observation header row
                ensureSpace(120f)
                // The 120-point reservation above keeps a header from starting just above the page
                // bottom.
                canvas!!.drawLine(MARGIN, y, PAGE_W - MARGIN, y, rulePaint); y += 8f
                drawText("Item #${ob.itemNo} — ${ob.element}  [${ob.status.uppercase()}]", h2Paint, 2f)
                drawText(
                    "${ob.findingType}  •  ${ob.risk}  •  Further action: ${ob.furtherAction}" +
                            (if (ob.responsible.isNotBlank()) "  •  Responsible: ${ob.responsible}" else "") +
                            (if (ob.targetDate.isNotBlank()) "  •  Target: ${ob.targetDate}" else "") +
                            (if (ob.closedDate != null) "  •  Closed: ${ob.closedDate}" else ""),
                    metaPaint, 3f
                )
                drawText(ob.observationText, bodyPaint, 6f)

                // photos side by side
                val photoH = 168f
                // Two columns with an 8-point gutter: (595 - 72 - 8) / 2 = 257.5 points each.
                // Passing a null source rect stretches the whole bitmap to 257.5 x 168, ignoring
                // its aspect ratio.
                val photoW = (PAGE_W - MARGIN * 2 - 8f) / 2f
                ensureSpace(photoH + 10f)
                val obsBmp = obPhoto(store, ob.photoRel)
                if (obsBmp != null) {
                    canvas!!.drawBitmap(obsBmp, null, RectF(MARGIN, y, MARGIN + photoW, y + photoH), null)
                }
                // The closeout photo goes in the right column only when its file exists.
                ob.closeoutPhotoRel?.let {
                    val cf = store.photoFile(it)
                    val cb = if (cf.exists()) PhotoUtil.decodeUpright(cf, 700) else null
                    if (cb != null) {
                        canvas!!.drawBitmap(cb, null, RectF(MARGIN + photoW + 8f, y, MARGIN + photoW * 2 + 8f, y + photoH), null)
                    }
                }
                // The photo row's height is consumed even when neither photo was drawn.
                y += photoH + 6f
                if (!ob.correctiveAction.isNullOrBlank()) {
                    drawText("Corrective action: ${ob.correctiveAction}", bodyPaint, 8f)
                }
            }
        }

        // A page is always open here because newPage ran before any drawing.
        page?.let { doc.finishPage(it) }
        outFile.parentFile?.mkdirs()
        FileOutputStream(outFile).use { doc.writeTo(it) }
        doc.close()
    }

    /**
     * Returns null for an empty path or a missing file; otherwise decodes with a 700 limit.
     */
    private fun obPhoto(store: Store, rel: String): Bitmap? {
        val f = store.photoFile(rel)
        if (rel.isEmpty()) return null
        if (!f.exists()) return null
        return PhotoUtil.decodeUpright(f, 700)
    }
}
