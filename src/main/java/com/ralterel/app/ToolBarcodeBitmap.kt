package com.ralterel.app

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream

object ToolBarcodeBitmap {

    // A plain CODE128 barcode as a bitmap (black bars on white).
    fun renderBarcode(code: String, modulePx: Int, barHeightPx: Int): Bitmap {
        val modules = ToolCode128.modulesFor(code)
        val quietZone = 10
        // Ten blank modules each side. Example: 57 modules at 2 px give (57 + 20) * 2 = 154 px
        // wide.
        val totalModules = modules.sum() + quietZone * 2
        val width = totalModules * modulePx
        val bmp = Bitmap.createBitmap(width, barHeightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        val paint = Paint().apply { color = Color.BLACK }

        // Drawing starts past the left quiet zone; the right one stays white because the canvas
        // was cleared first.
        var x = quietZone * modulePx
        var drawBar = true
        // Modules alternate bar, space, bar..., so the list must start with a bar width; drawBar
        // flips after every run, drawn or not.
        for (len in modules) {
            if (drawBar) {
                canvas.drawRect(
                    x.toFloat(), 0f,
                    (x + len * modulePx).toFloat(), barHeightPx.toFloat(),
                    paint
                )
            }
            x += len * modulePx
            drawBar = !drawBar
        }
        return bmp
    }

    // A QR code as a bitmap (black modules on white, with a 4-module quiet zone).
    // Sized by total modules so it scales cleanly for any subject length.
    fun renderQr(code: String, modulePx: Int): Bitmap? {
        // No matrix means no bitmap; the label renderers then return their label without the
        // centre figure.
        val matrix = ToolQrCode.encode(code) ?: return null
        val quiet = 4
        // Example: a 21-module matrix at 16 px gives (21 + 8) * 16 = 464 px square.
        val total = (matrix.size + quiet * 2) * modulePx
        val bmp = Bitmap.createBitmap(total, total, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        val paint = Paint().apply { color = Color.BLACK }
        for (r in 0 until matrix.size) {
            for (c in 0 until matrix.size) {
                if (matrix.get(r, c)) {
                    val left = (c + quiet) * modulePx
                    val top = (r + quiet) * modulePx
                    canvas.drawRect(
                        left.toFloat(), top.toFloat(),
                        (left + modulePx).toFloat(), (top + modulePx).toFloat(),
                        paint
                    )
                }
            }
        }
        return bmp
    }

    // The ring label: two concentric navy circles with the NON-repeating
    // text on a round-arc, and in the centre a square box = QR + logo overlaid.
    fun renderRingLabel(item: ToolItem, logo: Bitmap? = null, projectName: String = "", sizePx: Int = 1200): Bitmap {
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)

        val cx = sizePx / 2f
        val cy = sizePx / 2f
        // At 1200 px the rings sit at radius 579.6 and 459.6, leaving a band about 120 px wide for
        // the text.
        val outerR = sizePx * 0.483f
        val innerR = sizePx * 0.383f

        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = NAVY; style = Paint.Style.STROKE; strokeWidth = 8f
        }
        canvas.drawCircle(cx, cy, outerR, ring)
        ring.strokeWidth = 5f
        canvas.drawCircle(cx, cy, innerR, ring)

        // Four labels on the mid-band, one in each zone, always readable upright.
        arcText(sizePx, cx, cy, canvas, item.code, "top")                      // TOP
        arcText(sizePx, cx, cy, canvas, formatDisplayDate(item.createdDate), "right") // RIGHT
        arcText(sizePx, cx, cy, canvas, projectName.uppercase(), "bottom")     // BOTTOM
        arcText(sizePx, cx, cy, canvas, item.name, "left")                     // LEFT

        // Centre figure: QR with the logo overlaid at the visual centre.
        val qr = renderQr(item.code, 16) ?: return bmp
        // At 1200 px the QR box is 620 px; smoothing is on when scaling, so module edges are
        // blended, not hard.
        val square = (sizePx * 0.517f).toInt()
        val scaled = Bitmap.createScaledBitmap(qr, square, square, true)
        val boxLeft = (sizePx - square) / 2
        val boxTop = (sizePx - square) / 2
        canvas.drawBitmap(scaled, boxLeft.toFloat(), boxTop.toFloat(), null)

        // Logo box sits on the QR's centre squares.
        val oBox = (square * 0.22f).toInt()
        val oLeft = boxLeft + (square - oBox) / 2
        val oTop = boxTop + (square - oBox) / 2
        if (logo != null) {
            // A filled white backing square, with the logo scaled to fit and centred inside it.
            val whiteSq = Paint().apply { color = Color.WHITE }
            canvas.drawRect(oLeft.toFloat(), oTop.toFloat(), (oLeft + oBox).toFloat(), (oTop + oBox).toFloat(), whiteSq)
            val scale = minOf(oBox.toFloat() / logo.width, oBox.toFloat() / logo.height)
            val lw = (logo.width * scale).toInt()
            val lh = (logo.height * scale).toInt()
            val scaledLogo = Bitmap.createScaledBitmap(logo, lw, lh, true)
            canvas.drawBitmap(
                scaledLogo,
                (oLeft + (oBox - lw) / 2).toFloat(),
                (oTop + (oBox - lh) / 2).toFloat(),
                null
            )
        } else {
            // No logo yet: a dashed reserved-area placeholder with centred "LOGO" text,
            // in black on white, sitting in the QR's centre squares.
            val dash = Paint().apply {
                color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 3f
                pathEffect = android.graphics.DashPathEffect(floatArrayOf(18f, 14f), 0f)
            }
            val white = Paint().apply { color = Color.WHITE }
            canvas.drawRect(oLeft.toFloat(), oTop.toFloat(), (oLeft + oBox).toFloat(), (oTop + oBox).toFloat(), white)
            canvas.drawRect(oLeft.toFloat(), oTop.toFloat(), (oLeft + oBox).toFloat(), (oTop + oBox).toFloat(), dash)
            val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK; textSize = oBox * 0.22f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textAlign = Paint.Align.CENTER
            }
            canvas.drawText("LOGO", cx, boxTop + square / 2 + lp.textSize / 3, lp)
        }
        return bmp
    }

    private fun arcText(size: Int, cx: Float, cy: Float, canvas: Canvas, s: String, position: String) {
        if (s.isBlank()) return
        // A bold font reads clearly at small printed sizes.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = NAVY; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // Size to the FULL available arc, not the radius, so it reads big.
        val maxDeg = when (position) {
            "top" -> 150f
            "bottom" -> 120f
            else -> 100f
        }
        // Bottom text is laid on a path run right-to-left in angle, so its glyphs grow inward from
        // the baseline; the larger radius (540 px at 1200) keeps them inside the band, while the
        // other three grow outward from 500 px.
        val labelR = if (position == "bottom") size * 0.45f else size * 0.417f
        var chosenDeg = 0f
        // Largest text that reads as ONE sentence: shrink font until it spans <= maxDeg.
        p.textSize = 88f
        // Shrinks in 2 px steps from 88 down to a floor of 28; a string still too long at the
        // floor is drawn wider than maxDeg.
        while (p.textSize > 28f) {
            // Arc length over radius gives radians, turned to degrees. Example: 600 px of text at
            // radius 500.4 is 1.199 rad, about 68.7 degrees.
            chosenDeg = (p.measureText(s) / labelR) * (180f / Math.PI.toFloat())
            if (chosenDeg <= maxDeg) break
            p.textSize -= 2f
        }

        val oval = RectF(cx - labelR, cy - labelR, cx + labelR, cy + labelR)
        val path = Path()
        // Each path spans <180deg so drawTextOnPath keeps text upright (never upside-down).
        when (position) {
            "top" -> path.addArc(oval, 270f - chosenDeg / 2f, chosenDeg)        // across the top
            "bottom" -> path.addArc(oval, 90f + chosenDeg / 2f, -chosenDeg)     // across the bottom (L->R)
            "right" -> path.addArc(oval, -chosenDeg / 2f, chosenDeg)            // down the right side
            else -> path.addArc(oval, 180f - chosenDeg / 2f, chosenDeg)         // up the left side (reads bottom-to-top)
        }
        canvas.drawTextOnPath(s, path, 0f, 0f, p)
    }

    // Shared frame label: a navy FRAME of rounded corners, the NON-repeating text running
    // horizontally along the top and bottom bands and vertically along the left and right
    // bands, the QR dead centre and a logo box sitting on the QR centre squares.
    private fun renderFrameLabel(
        item: ToolItem, logo: Bitmap?, projectName: String,
        widthPx: Int, heightPx: Int, bandW: Int, logoFrac: Float = 0.22f, qrOverride: Int? = null
    ): Bitmap {
        val bmp = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)

        val border = 20f
        val markStroke = 5f   // thinner inner rounded frame

        // Outer navy rounded frame.
        val navyStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = NAVY; strokeWidth = 8f; style = Paint.Style.STROKE
        }
        // Square label: 120 + 40 = 160 px corner radius on the outer frame.
        val cornerR = bandW + 20f + 20f
        canvas.drawRoundRect(RectF(border, border, widthPx - border, heightPx - border), cornerR, cornerR, navyStroke)
        // Second rounded line, nearer the text.
        navyStroke.strokeWidth = markStroke
        // 140 px for the square label, 80 px for the rect label.
        val inset = bandW + 20f
        canvas.drawRoundRect(RectF(inset, inset, widthPx - inset, heightPx - inset), 40f, 40f, navyStroke)

        // FOUR text bands, one each side: the code along the top, the project along the
        // bottom, the name up the left and the date down the right.
        val half = bandW / 2
        // Band text goes down before the QR, so the QR is painted over any overlap.
        frameBandText(widthPx, border, bandW, canvas, item.code, border + half)              // TOP
        frameBandText(widthPx, border, bandW, canvas, projectName.uppercase(), heightPx - border - half) // BOTTOM
        frameVerticalText(heightPx, border, bandW, widthPx, canvas, item.name, true)         // LEFT (bottom-to-top)
        frameVerticalText(heightPx, border, bandW, widthPx, canvas, formatDisplayDate(item.createdDate), false) // RIGHT (top-to-bottom)

        // QR dead centre, with the logo box riding its centre squares.
        val qr = renderQr(item.code, 16) ?: return bmp
        // For the square label: min(1200 - 280, 1200 - 280) - 80 = 840 px. The rect label passes
        // 480 through qrOverride, so this value is unused there.
        val inner = (minOf(widthPx - 2 * inset, heightPx - 2 * inset) - 80).toInt()
        val qrSize = qrOverride ?: inner
        val scaled = Bitmap.createScaledBitmap(qr, qrSize, qrSize, true)
        val qrLeft = (widthPx - qrSize) / 2
        val qrTop = (heightPx - qrSize) / 2
        canvas.drawBitmap(scaled, qrLeft.toFloat(), qrTop.toFloat(), null)

        // Square: 840 * 0.22 = 184 px. Rect: 480 * 0.28 = 134 px.
        val oBox = (qrSize * logoFrac).toInt()
        val oLeft = qrLeft + (qrSize - oBox) / 2
        val oTop = qrTop + (qrSize - oBox) / 2
        drawCentreLogoBox(canvas, logo, oLeft, oTop, oBox)
        return bmp
    }

    // Horizontal band text, centred across the label and shrunk to fit between the side bands.
    private fun frameBandText(width: Int, border: Float, bandW: Int, canvas: Canvas, s: String, y: Float) {
        if (s.isBlank()) return
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = NAVY; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 72f; textAlign = Paint.Align.CENTER
        }
        // Square label: 1200 - 2 * (120 + 20 + 20) = 880 px available; the floor is 26 px, below
        // which long text overflows.
        while (p.measureText(s) > width - 2 * (bandW + border + 20) && p.textSize > 26f) {
            p.textSize -= 2f
        }
        // The baseline drops by a third of the text size so the glyphs sit roughly centred on y.
        canvas.drawText(s, width / 2f, y + p.textSize / 3, p)
    }

    // Vertical band text on the left (rotated to read bottom-to-top) or right (top-to-bottom) side.
    private fun frameVerticalText(
        height: Int, border: Float, bandW: Int, width: Int, canvas: Canvas, s: String, leftSide: Boolean
    ) {
        if (s.isBlank()) return
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = NAVY; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 72f; textAlign = Paint.Align.CENTER
        }
        // Square label: 1200 - 280 = 920 px, less 40 of margin in the loop below.
        val avail = height - 2 * (bandW + border)
        while (p.measureText(s) > avail - 40 && p.textSize > 26f) {
            p.textSize -= 2f
        }
        // bandW / 2 is integer division before the Float add.
        val x = if (leftSide) border + bandW / 2 else width - border - bandW / 2
        val y = height / 2f
        // The rotation must be undone before the QR is drawn, so it is bracketed by save and
        // restore.
        canvas.save()
        // Rotating about (x, y) keeps the text centred on that point; -90 reads bottom-to-top, 90
        // top-to-bottom.
        canvas.rotate(if (leftSide) -90f else 90f, x, y)
        canvas.drawText(s, x, y + p.textSize / 3, p)
        canvas.restore()
    }

    // The logo box: a white square on the QR centre, with the user logo scaled to fit,
    // OR a dashed "LOGO" placeholder when none is set.
    private fun drawCentreLogoBox(canvas: Canvas, logo: Bitmap?, oLeft: Int, oTop: Int, oBox: Int) {
        val whiteSq = Paint().apply { color = Color.WHITE }
        // The white square goes down first so QR modules never show through or around the logo.
        canvas.drawRect(oLeft.toFloat(), oTop.toFloat(), (oLeft + oBox).toFloat(), (oTop + oBox).toFloat(), whiteSq)
        if (logo != null) {
            // Fits the longer side and keeps the aspect ratio. Example: a 400x200 logo in 184 px
            // scales by 0.46 to 184x92, drawn 46 px down.
            val scale = minOf(oBox.toFloat() / logo.width, oBox.toFloat() / logo.height)
            val lw = (logo.width * scale).toInt()
            val lh = (logo.height * scale).toInt()
            val scaledLogo = Bitmap.createScaledBitmap(logo, lw, lh, true)
            canvas.drawBitmap(scaledLogo, (oLeft + (oBox - lw) / 2).toFloat(), (oTop + (oBox - lh) / 2).toFloat(), null)
        } else {
            val dash = Paint().apply {
                color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 3f
                pathEffect = android.graphics.DashPathEffect(floatArrayOf(18f, 14f), 0f)
            }
            canvas.drawRect(oLeft.toFloat(), oTop.toFloat(), (oLeft + oBox).toFloat(), (oTop + oBox).toFloat(), dash)
            val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK; textSize = oBox * 0.22f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textAlign = Paint.Align.CENTER
            }
            canvas.drawText("LOGO", oLeft + oBox / 2f, oTop + oBox / 2f + lp.textSize / 3, lp)
        }
    }

    // Choose the label design: square (frame), rect (narrower frame), ring.
    fun renderSquareLabel(item: ToolItem, logo: Bitmap? = null, projectName: String = ""): Bitmap =
        renderFrameLabel(item, logo, projectName, 1200, 1200, 120)

    fun renderRectLabel(item: ToolItem, logo: Bitmap? = null, projectName: String = ""): Bitmap =
        renderFrameLabel(item, logo, projectName, 1000, 650, 60, 0.28f, 480)

    /**
     * Any other value, null included, gives the ring design.
     */
    fun renderLabelFor(item: ToolItem, logo: Bitmap? = null, projectName: String = ""): Bitmap =
        when (item.labelDesign) {
            "square" -> renderSquareLabel(item, logo, projectName)
            "rect" -> renderRectLabel(item, logo, projectName)
            else -> renderRingLabel(item, logo, projectName)
        }

    // Write a bitmap to a File as PNG and return it.
    fun savePng(bmp: Bitmap, file: File): File {
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect.
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    // The dated sticker folder for a tool: Pictures/GearBox/Barcode Stickers/<registered date>.
    fun stickerFolderFor(dateDisplay: String) = "Pictures/GearBox/Barcode Stickers/$dateDisplay"

    // The folder date for a tool: its registered date, or the "no date" text if it has none.
    fun stickerDateFor(ctx: Context, item: ToolItem): String =
        ToolDates.displayDate(item, ctx.getString(R.string.tool_no_date))

    // Build the in-house sticker label and save it to the public Pictures folder.
    // Also save the tool photo as a .jpg so the two move around as a matched pair. Best-effort.
    fun downloadLabel(
        ctx: Context, item: ToolItem, logo: Bitmap? = null, projectName: String = "",
        photoFile: File? = null
    ): Boolean = try {
        val label = renderLabelFor(item, logo, projectName)
        val labelOk = saveToPictures(
            ctx, label, "${item.fileBase()}.png", folderPath = stickerFolderFor(stickerDateFor(ctx, item))
        )
        // The photo is tried only once the label saved; no photo file counts as success.
        if (!labelOk) false else {
            // The photo rides along as a .jpg so the pair stays matched in the gallery.
            val photoOk = if (photoFile != null && photoFile.exists()) {
                // The photo goes to Pictures/GearBox, not to the dated sticker folder.
                copyPhotoToPictures(ctx, photoFile, "${item.fileBase()}_photo.jpg")
            } else true
            photoOk
        }
    } catch (e: Exception) {
        false
    }

    // Save just one dated sticker (no photo) to <Barcode Stickers>/<dateDisplay>.
    fun downloadStickerToDatedFolder(
        ctx: Context, item: ToolItem, dateDisplay: String, logo: Bitmap? = null, projectName: String = ""
    ): Boolean = try {
        val label = renderLabelFor(item, logo, projectName)
        saveToPictures(ctx, label, "${item.fileBase()}.png", stickerFolderFor(dateDisplay))
    } catch (e: Exception) {
        false
    }

    // True if this tool's sticker is already in its dated folder.
    fun stickerExistsInDatedFolder(ctx: Context, item: ToolItem, dateDisplay: String): Boolean {
        val name = "${item.fileBase()}.png"
        val folder = stickerFolderFor(dateDisplay)
        return try {
            // Before API 29 the public folder is checked as a plain file; the leading "Pictures/"
            // is dropped because the base directory already is Pictures.
            if (Build.VERSION.SDK_INT < 29) {
                val sub = folder.removePrefix("Pictures/")
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), sub)
                File(dir, name).exists()
            } else {
                val proj = arrayOf(MediaStore.Images.Media.RELATIVE_PATH)
                val sel = "${MediaStore.Images.Media.DISPLAY_NAME} = ?"
                // A null cursor reports "not there", so the caller renders and saves again.
                val cursor = ctx.contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, sel, arrayOf(name), null
                ) ?: return false
                cursor.use {
                    val col = it.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH)
                    while (it.moveToNext()) {
                        val path = if (col >= 0) it.getString(col) ?: "" else ""
                        // Matches the stored relative path with or without a trailing slash.
                        if (path == folder || path == "$folder/") return true
                    }
                    false
                }
            }
        } catch (e: Exception) {
            false
        }
    }

    // Make sure every known tool has its sticker saved to its dated folder.
    // Skips ones already there. Best-effort.
    fun ensureDatedStickers(ctx: Context, items: List<ToolItem>, logo: Bitmap?, projectName: String) {
        for (item in items) {
            try {
                val date = stickerDateFor(ctx, item)
                // Checking first keeps repeat runs from writing another copy of an existing
                // sticker.
                if (stickerExistsInDatedFolder(ctx, item, date)) continue
                val label = renderLabelFor(item, logo, projectName)
                saveToPictures(ctx, label, "${item.fileBase()}.png", stickerFolderFor(date))
            } catch (e: Exception) {
                // best-effort
            }
        }
    }

    private fun saveToPictures(ctx: Context, bmp: Bitmap, fileName: String, folderPath: String = "Pictures/GearBox"): Boolean { return try {
        if (Build.VERSION.SDK_INT < 29) {
            val sub = folderPath.removePrefix("Pictures/")
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), sub)
            savePng(bmp, File(dir, fileName)); true
        } else {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, folderPath)
            }
            val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return false
            // use returns compress's Boolean, which is never null, so the elvis fires only when no
            // stream could be opened.
            ctx.contentResolver.openOutputStream(uri)?.use {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
            } ?: return false
            true
        }
    } catch (e: Exception) {
        false
    } }

    // Copy the existing tool photo into the public Pictures/GearBox folder.
    // Best-effort; returns true on success.
    private fun copyPhotoToPictures(ctx: Context, photoFile: File, fileName: String): Boolean { return try {
        // The whole photo is read into memory before either branch writes it.
        val bytes = photoFile.readBytes()
        if (Build.VERSION.SDK_INT < 29) {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GearBox")
            dir.mkdirs()
            File(dir, fileName).writeBytes(bytes)
            true
        } else {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/GearBox")
            }
            val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return false
            // write returns Unit, so the elvis fires only when the stream is null.
            ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return false
            true
        }
    } catch (e: Exception) {
        false
    } }

    // Share the rendered label (and the tool photo, if present) through the system share sheet.
    fun shareLabel(
        ctx: Context, item: ToolItem, authority: String, logo: Bitmap? = null, projectName: String = "",
        photoFile: File? = null
    ): Boolean = try {
        // The same cache file is overwritten on every share of this tool.
        val dir = File(ctx.cacheDir, "labels")
        // getUriForFile throws if the authority's paths do not cover cacheDir/labels or the
        // photo's folder; the catch then returns false.
        val labelUri = FileProvider.getUriForFile(
            ctx, authority, savePng(renderLabelFor(item, logo, projectName), File(dir, "${item.fileBase()}.png"))
        )
        if (photoFile != null && photoFile.exists()) {
            val photoUri = FileProvider.getUriForFile(ctx, authority, photoFile)
            val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                // A wildcard type because the pair mixes PNG and JPEG.
                type = "image/*"
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(labelUri, photoUri))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // NEW_TASK lets this start from a Context that is not an Activity.
            ctx.startActivity(Intent.createChooser(intent, item.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, labelUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            ctx.startActivity(Intent.createChooser(intent, item.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        true
    } catch (e: Exception) {
        false
    }

    // A one-page PDF holding the label bitmap, as raw bytes.
    internal fun labelPdfBytes(bmp: Bitmap): ByteArray {
        val pdf = android.graphics.pdf.PdfDocument()
        // Page size is in points (1/72 inch), one per bitmap pixel: a 1200 px label makes a page
        // about 16.7 inches square.
        val pageInfo = android.graphics.pdf.PdfDocument.PageInfo.Builder(bmp.width, bmp.height, 1).create()
        val page = pdf.startPage(pageInfo)
        page.canvas.drawBitmap(bmp, 0f, 0f, null)
        pdf.finishPage(page)
        val out = java.io.ByteArrayOutputStream()
        pdf.writeTo(out)
        pdf.close()
        return out.toByteArray()
    }

    // Save a PDF to the public Download/GearBox folder so it opens in any viewer.
    // Returns the saved path, or null on failure.
    private fun savePdfToDownloads(ctx: Context, bytes: ByteArray, fileName: String): String? { return try {
        if (Build.VERSION.SDK_INT < 29) {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GearBox")
            dir.mkdirs()
            val f = File(dir, fileName)
            f.writeBytes(bytes)
            // Before API 29 the result is an absolute path; from 29 it is the relative Download
            // path.
            f.absolutePath
        } else {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                // The trailing slash is part of the relative path handed to MediaStore.
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/GearBox/")
            }
            val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: return null
            // write returns Unit, so only a null stream returns null here.
            ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return null
            "Download/GearBox/$fileName"
        }
    } catch (e: Exception) {
        null
    } }

    // Print the label through Android's print service; if that fails, save the label
    // as a PDF in Downloads instead.
    // Returns null when printing started, else the saved-PDF path (empty if saving failed).
    fun printLabel(ctx: Context, item: ToolItem, logo: Bitmap? = null, projectName: String = ""): String? {
        val bmp = renderLabelFor(item, logo, projectName)
        val jobName = "Tool label ${item.fileBase()}"
        return try {
            // A missing print service makes the cast throw, which lands in the PDF fallback below.
            val pm = ctx.getSystemService(Context.PRINT_SERVICE) as android.print.PrintManager
            val adapter = object : android.print.PrintDocumentAdapter() {
                override fun onLayout(
                    oldAttributes: android.print.PrintAttributes?,
                    newAttributes: android.print.PrintAttributes,
                    cancellationSignal: android.os.CancellationSignal?,
                    callback: android.print.PrintDocumentAdapter.LayoutResultCallback,
                    extras: android.os.Bundle?
                ) {
                    val info = android.print.PrintDocumentInfo.Builder(jobName)
                        .setContentType(android.print.PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                        .setPageCount(1)
                        .build()
                    // Always one page, and always reported as changed.
                    callback.onLayoutFinished(info, true)
                }

                override fun onWrite(
                    pages: Array<out android.print.PageRange>,
                    destination: android.os.ParcelFileDescriptor,
                    cancellationSignal: android.os.CancellationSignal?,
                    callback: android.print.PrintDocumentAdapter.WriteResultCallback
                ) {
                    try {
                        // Writes the whole one-page PDF whatever page ranges were asked for.
                        java.io.FileOutputStream(destination.fileDescriptor).use { it.write(labelPdfBytes(bmp)) }
                        callback.onWriteFinished(arrayOf(android.print.PageRange.ALL_PAGES))
                    } catch (e: Exception) {
                        callback.onWriteFailed(e.message)
                    }
                }
            }
            pm.print(jobName, adapter, null)
            // Null means the job was handed to the print framework, not that it printed; later
            // failures are not seen here.
            null   // native print started
        } catch (e: Exception) {
            // No native print service: save the label as a PDF instead.
            savePdfToDownloads(ctx, labelPdfBytes(bmp), "${item.fileBase()}_label.pdf").orEmpty()
        }
    }

    // A navy used for all label text and frame lines.
    private val NAVY = Color.rgb(0x00, 0x00, 0x8B)
}
