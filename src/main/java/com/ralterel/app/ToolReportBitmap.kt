package com.ralterel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

/**
 * Renders the tool report page: a title over a navy rule, the photo in the left
 * column and the field / value pairs in the right column, split by a navy divider.
 */
object ToolReportBitmap {

    /** Dark navy used for the title, rules and field labels. */
    private val NAVY = Color.rgb(0, 0, 139)

    /**
     * Draws the report page: the photo (or a "no photo" hint) on the left and the
     * rows of [toolReportRows] on the right as bold-label / value pairs. [labels]
     * maps each field name to its display label; a key without a label is shown as-is.
     */
    fun render(item: ToolItem, photo: Bitmap?, labels: Map<String, String>): Bitmap {
        // The page size is fixed in pixels and does not depend on the screen.
        val w = 1400
        val h = 1800
        val o = 60 // outer margin

        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)

        // --- title ---
        val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = NAVY
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 72f
            textAlign = Paint.Align.CENTER
        }
        // The title baseline is centred at x = 700, y = 120.
        c.drawText(labels["report_title"] ?: "Tool report", w / 2f, o + 60f, title)

        // --- two navy rules: title rule + vertical divider between the columns ---
        val rule = Paint().apply {
            color = NAVY
            strokeWidth = 5f
        }
        val contentWidth = w - 2f * o
        // The title rule runs at y = 160 from x = 60 to x = 1340.
        c.drawLine(o.toFloat(), o + 100f, o + contentWidth, o + 100f, rule)
        val divider = 640f
        // The divider at x = 640 runs from y = 200 down to the bottom margin at y = 1740.
        c.drawLine(divider, o + 140f, divider, h - o.toFloat(), rule)

        // --- photo: left column, scaled to fit and centred ---
        if (photo != null) {
            // The photo box is 520 wide (640 - 120) and 1520 tall (from y = 220 to 1740).
            val pw = (divider - 2 * o).toInt()
            val photoTop = o + 160
            val ph = h - o - photoTop
            // The smaller ratio keeps the aspect ratio and can also scale small photos up. A 4000
            // x 3000 photo gets scale 0.13, giving 520 x 390.
            val scale = minOf(pw.toFloat() / photo.width, ph.toFloat() / photo.height)
            // coerceAtLeast(1) keeps very thin photos from scaling to 0 px, which
            // createScaledBitmap rejects.
            val tw = (photo.width * scale).toInt().coerceAtLeast(1)
            val th = (photo.height * scale).toInt().coerceAtLeast(1)
            val fit = Bitmap.createScaledBitmap(photo, tw, th, true)
            val x = o + (pw - tw) / 2
            // For the 520 x 390 example, this centres the photo at y = 220 + 565 = 785.
            val y = photoTop + (ph - th) / 2
            c.drawBitmap(fit, x.toFloat(), y.toFloat(), null)
        } else {
            val hint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.DKGRAY
                textSize = 44f
                textAlign = Paint.Align.CENTER
            }
            c.drawText(
                labels["no_photo"] ?: "No photo attached",
                divider / 2f, h / 2f, hint
            )
        }

        // --- right column: bold labels above wrapped values (no colon) ---
        val lblPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = NAVY
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 48f
        }
        val valPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 48f
        }
        // The value column starts at x = 700 and is 640 px wide (to x = 1340).
        val left = o + divider
        val textWidth = (w - o) - left
        var y = (o + 180).toFloat()
        val lineGap = 58f // line spacing for labels and value lines

        // Each row uses 58 px for the label, 58 px per value line and 36 px of gap. Six one-line
        // rows end near y = 1152, and anything past y = 1800 is not drawn.
        for (row in toolReportRows(item)) {
            val heading = labels[row.key] ?: row.key
            c.drawText(heading, left, y, lblPaint)
            y += lineGap

            // A blank value prints as "-", so wrap never sees empty text from here.
            val value = row.value.ifBlank { "-" }
            for (line in wrap(textWidth, value, valPaint)) {
                c.drawText(line, left, y, valPaint)
                y += lineGap
            }
            y += 36f // small extra gap between fields
        }

        return bmp
    }

    /** Word-wrap [text] to [maxWidth] physical px with [paint]. */
    private fun wrap(maxWidth: Float, text: String, paint: Paint): List<String> {
        val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Blank text yields one empty line, so the caller still advances by one line.
        if (words.isEmpty()) return listOf("")

        val out = mutableListOf<String>()
        var current = ""
        for (word in words) {
            val candidate = if (current.isEmpty()) word else "$current $word"
            // A single word wider than maxWidth goes on its own line unsplit and runs past the
            // right edge.
            if (paint.measureText(candidate) <= maxWidth) {
                current = candidate
            } else {
                // current is empty here only when the first word alone is too wide.
                if (current.isNotEmpty()) out.add(current)
                current = word
            }
        }
        if (current.isNotEmpty()) out.add(current)
        return out
    }
}
