/*
 * Lets the user straighten and save a photographed page: a background thread loads the photo,
 * applies its EXIF rotation and estimates the page corners from a 96×96 greyscale copy. CornerView
 * shows the photo and lets the user drag those corners, writing each edit back into the activity's
 * corners. warpedPage maps the four corners onto a rectangle, applying the colour or greyscale
 * filter chosen by the mono flag. save and convertToText both run warpedPage off the UI thread,
 * then encode the result and report back on the UI thread.
 */
package com.ralterel.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.exifinterface.media.ExifInterface

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

import kotlin.math.min

/**
 * Scanned Documents — crop + enhance.
 *
 * Loads the captured photo, auto-finds the page, and lets the Supervisor drag the four handles to
 * set it straight. "Colour" mode warps the page and lifts saturation + contrast; "Black &
 * white" converts it to greyscale. Save writes a PDF or an image into the chosen folder
 * (default: “Scanned Documents”).
 */
class ScanAdjustActivity : BaseActivity() {

    /**
     * Intent extra keys. The folder id is read from the literal "scan_folder_id" first, with
     * EXTRA_FOLDER_ID only as a fallback.
     */
    companion object {
        const val EXTRA_FOLDER_ID = "scan_folder_id2"
        const val EXTRA_PHOTO_PATH = "scan_photo_path"
    }

    private lateinit var cornerView: CornerView
    private lateinit var folderSpinner: Spinner

    private var photo: Bitmap? = null
    /**
     * Either empty or four points in 0..1 of the rotated photo's width and height. It is shared
     * with CornerView, which replaces it on every drag, so warpedPage always uses the latest
     * handles.
     */
    private var corners: List<ScanWarp.Pt> = emptyList() // normalised page corners
    /**
     * Read only when warpedPage runs. The preview is drawn unfiltered, so toggling it changes
     * nothing on screen.
     */
    private var mono = false
    private var preselectedFolder: String? = null
    /**
     * Parallel to the spinner's entries: the spinner position is used directly as an index into
     * this list.
     */
    private var folderIds = listOf<String>()

    override fun getNavSection() = "SCANEDIT"
    override fun getNavParentClass() = DocumentsHubActivity::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_adjust)
        BottomNav.attach(this, 0)
        EdgeBar.attach(this)

        preselectedFolder = intent.getStringExtra("scan_folder_id")
            ?: intent.getStringExtra(EXTRA_FOLDER_ID)
        val photoPath = intent.getStringExtra(EXTRA_PHOTO_PATH)

        cornerView = CornerView(this)
        findViewById<FrameLayout>(R.id.scanAdjustHost).addView(cornerView)

        folderSpinner = findViewById(R.id.spScanFolder)
        val store = App.store(this)
        store.ensureScannedFolder()
        val folders = store.userFolders("DOCUMENT")
        folderIds = folders.map { it.id }
        val adapter = ArrayAdapter(
            this, R.layout.item_spinner_themed, folders.map { it.name })
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        folderSpinner.adapter = adapter
        // If the preselected id is not among the document folders, the selection is left at the
        // adapter's default.
        val pre = preselectedFolder ?: "scanned-documents"
        folderIds.indexOf(pre).takeIf { it >= 0 }?.let { folderSpinner.setSelection(it) }

        findViewById<Button>(R.id.btnScanColour).setOnClickListener {
            mono = false; Toast.makeText(this, R.string.scan_colour, Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.btnScanBw).setOnClickListener {
            mono = true; Toast.makeText(this, R.string.scan_bw, Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.btnScanSavePdf).setOnClickListener { save(asPdf = true) }
        findViewById<Button>(R.id.btnScanSaveImage).setOnClickListener { save(asPdf = false) }
        findViewById<Button>(R.id.btnScanToText).setOnClickListener { convertToText() }

        // With no photo path, photo stays null, so every later save or convert fails with "no
        // page" and shows the failure toast.
        if (photoPath != null) loadPhoto(photoPath)
    }

    private fun loadPhoto(path: String) {
        Thread {
            runCatching {
                // decodeFile does not apply EXIF orientation, so the rotation is applied by hand
                // below. Flipped or transposed orientations fall to the else branch and are not
                // rotated.
                var bmp = BitmapFactory.decodeFile(path) ?: throw IllegalStateException("decode")
                val rotation = ExifInterface(path)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                val deg = when (rotation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
                if (deg != 0f) {
                    bmp = Bitmap.createBitmap(
                        bmp, 0, 0, bmp.width, bmp.height,
                        Matrix().apply { postRotate(deg) }, true)
                }
                // The 96×96 copy ignores the aspect ratio. This works because detectCorners'
                // result is treated as normalised 0..1 coordinates, which map back onto the full
                // bitmap whatever its shape.
                val small = Bitmap.createScaledBitmap(bmp, 96, 96, true)
                val px = IntArray(96 * 96)
                small.getPixels(px, 0, 96, 0, 0, 96, 96)
                // Rec. 601 luma weights; for example, pure red (255,0,0) gives 0.299×255 = 76.2,
                // which truncates to 76.
                val gray = IntArray(px.size) { i ->
                    val c = px[i]; (0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c)).toInt()
                }
                bmp to ScanWarp.detectCorners(gray, 96, 96)
            }.onSuccess { (bmp, found) ->
                runOnUiThread {
                    // Published on the UI thread so CornerView's fields and the activity's state
                    // are only assigned there.
                    photo = bmp; corners = found
                    cornerView.bitmap = bmp; cornerView.corners = found; cornerView.invalidate()
                }
            }.onFailure {
                runOnUiThread { Toast.makeText(this, R.string.pdf_no_file, Toast.LENGTH_LONG).show() }
            }
        }.start()
    }

    /** Hands the cropped page to the handwriting → text screen. */
    private fun convertToText() {
        Toast.makeText(this, R.string.building_report, Toast.LENGTH_SHORT).show()
        Thread {
            runCatching {
                // A missing photo or fewer than four corners makes warpedPage return null, which
                // becomes the failure toast.
                val out = warpedPage() ?: throw IllegalStateException("no page")
                // The timestamp keeps successive exports from overwriting each other in the cache
                // directory.
                val file = File(cacheDir, "scan_text_${System.currentTimeMillis()}.jpg")
                FileOutputStream(file).use { out.compress(Bitmap.CompressFormat.JPEG, 92, it) }
                file.absolutePath
            }.onSuccess { p ->
                runOnUiThread {
                    startActivity(Intent(this, HandwritingTextActivity::class.java)
                        .putExtra("hw_photo_path", p)
                        .putExtra("hw_folder_id", folderIds.getOrNull(folderSpinner.selectedItemPosition)))
                }
            }.onFailure { e ->
                runOnUiThread {
                    Toast.makeText(this, getString(R.string.report_failed, e.message ?: ""), Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun warpedPage(): Bitmap? {
        val src = photo ?: return null
        val c = corners
        if (c.size != 4) return null
        // The destination points below pair ordered[0] with the output's top-left, [1] with
        // top-right, [2] with bottom-right and [3] with bottom-left. The order orderCorners
        // returns must match that, or the page comes out mirrored or twisted.
        val ordered = ScanWarp.orderCorners(c)
        // Convert normalised handles back to source-pixel coords.
        val pix = ordered.map { ScanWarp.Pt(it.x * src.width, it.y * src.height) }
        val (w, h) = ScanWarp.outputSize(pix)
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // White fills any part of the output the warped photo does not cover.
        canvas.drawColor(Color.WHITE)
        val srcPts = FloatArray(8).also { f ->
            ordered.forEachIndexed { i, p -> f[i * 2] = p.x * src.width; f[i * 2 + 1] = p.y * src.height }
        }
        val dstPts = floatArrayOf(0f, 0f, w.toFloat(), 0f, w.toFloat(), h.toFloat(), 0f, h.toFloat())
        // setPolyToPoly with four point pairs builds a perspective transform, so the quad is
        // un-skewed as well as cropped.
        val matrix = Matrix().apply { setPolyToPoly(srcPts, 0, dstPts, 0, 4) }
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        if (mono) {
            // Zero saturation collapses each pixel to a weighted grey value.
            val cm = ColorMatrix().apply { setSaturation(0f) }
            paint.colorFilter = ColorMatrixColorFilter(cm)
        } else {
            // Vivid colour enhancement: lift saturation + apply a slight linear contrast boost.
            val cm = ColorMatrix().apply { setSaturation(1.15f) }
            val contrast = 1.12f
            val t = -12f
            // Each channel becomes 1.12×v − 12 on the 0..255 scale. For example, 100 stays at 100,
            // 200 becomes 212 and 50 becomes 44. Results past 255, such as 240 becoming 256.8, are
            // clamped.
            val mat = ColorMatrix(floatArrayOf(
                contrast, 0f, 0f, 0f, t,
                0f, contrast, 0f, 0f, t,
                0f, 0f, contrast, 0f, t,
                0f, 0f, 0f, 1f, 0f
            ))
            // postConcat applies the contrast step after the saturation lift.
            cm.postConcat(mat)
            paint.colorFilter = ColorMatrixColorFilter(cm)
        }
        canvas.drawBitmap(src, matrix, paint)
        return out
    }

    private fun save(asPdf: Boolean) {
        // When the folder list is empty, selectedItemPosition is -1 and getOrNull gives null, so
        // the fallback id is used.
        val folderId = folderIds.getOrNull(folderSpinner.selectedItemPosition)
            ?: "saved-files"
        Toast.makeText(this, R.string.building_report, Toast.LENGTH_SHORT).show()
        Thread {
            runCatching {
                // maxPx caps the longer side; quality is used only for JPEG output.
                val (maxPx, quality) = ScanQuality.encoding(
                    ScanActivity.qualityOf(this)
                )
                var out = warpedPage() ?: throw IllegalStateException("no page")
                // Resample the page to the chosen quality cap before encoding the PDF/JPEG.
                if (maxOf(out.width, out.height) > maxPx) {
                    // For example, with maxPx 2000 and a 4000×3000 page, s is 0.5 and the page is
                    // resampled to 2000×1500. coerceAtLeast keeps very thin pages at least 1 pixel
                    // wide or high.
                    val s = maxPx.toFloat() / maxOf(out.width, out.height)
                    out = Bitmap.createScaledBitmap(
                        out,
                        (out.width * s).toInt().coerceAtLeast(1),
                        (out.height * s).toInt().coerceAtLeast(1), true)
                }
                val bytes = if (asPdf) {
                    val doc = PdfDocument()
                    // The PDF page size in points equals the bitmap's pixel size, so the image is
                    // drawn at 0,0 unscaled and fills the page exactly.
                    val page = doc.startPage(
                        PdfDocument.PageInfo.Builder(out.width, out.height, 1).create())
                    page.canvas.drawBitmap(out, 0f, 0f, null)
                    doc.finishPage(page)
                    // writeTo must run before close, since a closed PdfDocument can no longer be
                    // written.
                    val os = ByteArrayOutputStream(); doc.writeTo(os); doc.close()
                    os.toByteArray()
                } else {
                    val os = ByteArrayOutputStream(); out.compress(Bitmap.CompressFormat.JPEG, quality, os)
                    os.toByteArray()
                }
                val name = ScanSave.fileName(asPdf, Dates.today())
                App.store(this).addVaultFile(folderId, name, bytes)
                name
            }.onSuccess { name ->
                runOnUiThread {
                    // If the folder definition is not found, the message is shown with an empty
                    // folder name.
                    val folderName = App.store(this).reportFolderDef(folderId)?.name ?: ""
                    AlertDialog.Builder(this)
                        .setTitle(R.string.scan_title)
                        .setMessage(getString(R.string.scan_saved, folderName) + " ($name)")
                        .setPositiveButton(R.string.ok) { _, _ -> finish() }
                        .show()
                }
            }.onFailure { e ->
                runOnUiThread {
                    Toast.makeText(this, getString(R.string.report_failed, e.message ?: ""), Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /** View showing the photo with four draggable corner handles + a quad outline. */
    inner class CornerView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
        var bitmap: Bitmap? = null
        var corners: List<ScanWarp.Pt> = emptyList()
        /**
         * The index of the handle being dragged, or -1 when no drag is in progress.
         */
        private var dragIndex = -1
        /**
         * Set in onDraw and read by onTouchEvent to convert between view and bitmap coordinates.
         * Before the first draw they still hold 1, 0 and 0.
         */
        private var scaleF = 1f
        private var offX = 0f
        private var offY = 0f

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val bmp = bitmap ?: return
            // Letterbox fit: for example, a 1080×1600 view and a 3000×4000 photo give s =
            // min(0.36, 0.4) = 0.36. That draws the photo at 1080×1440 with offX 0 and offY 80.
            val s = min(width.toFloat() / bmp.width, height.toFloat() / bmp.height)
            scaleF = s
            val dw = bmp.width * s; val dh = bmp.height * s
            offX = (width - dw) / 2; offY = (height - dh) / 2
            canvas.drawBitmap(bmp, null, RectF(offX, offY, offX + dw, offY + dh), null)

            val c = corners
            if (c.size != 4) return
            // Normalised corners are scaled by the displayed bitmap size and shifted by the
            // letterbox offsets to land in view space.
            val pts = c.map { PointF(offX + it.x * bmp.width * s, offY + it.y * bmp.height * s) }
            val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#F26B21"); style = Paint.Style.STROKE; strokeWidth = 3f }
            val path = Path().apply { pts.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) }; close() }
            canvas.drawPath(path, line)
            val handle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#F26B21"); style = Paint.Style.FILL }
            val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
            // A larger white disc is drawn under a smaller filled one, so each handle shows a
            // white ring 5 pixels wide.
            pts.forEach { canvas.drawCircle(it.x, it.y, 16f, ring); canvas.drawCircle(it.x, it.y, 11f, handle) }
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            val bmp = bitmap ?: return super.onTouchEvent(e)
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Picks the handle nearest the touch by squared distance, so no square root is
                    // needed.
                    dragIndex = -1
                    var best = Float.MAX_VALUE
                    corners.forEachIndexed { i, c ->
                        val cx = offX + c.x * bmp.width * scaleF
                        val cy = offY + c.y * bmp.height * scaleF
                        val d = (e.x - cx) * (e.x - cx) + (e.y - cy) * (e.y - cy)
                        if (d < best) { best = d; dragIndex = i }
                    }
                    // The touch must land within 90 pixels of a handle. Returning false then lets
                    // the view ignore the rest of that gesture, so later MOVE events arrive only
                    // for an accepted handle.
                    if (best > 90f * 90f) dragIndex = -1   // must touch near a handle
                    return dragIndex >= 0
                }
                MotionEvent.ACTION_MOVE -> {
                    if (dragIndex in corners.indices) {
                        // Inverts the mapping from onDraw. Clamping to 0..1 keeps a dragged handle
                        // on the photo even when the finger leaves it.
                        val nx = ((e.x - offX) / (bmp.width * scaleF)).coerceIn(0f, 1f)
                        val ny = ((e.y - offY) / (bmp.height * scaleF)).coerceIn(0f, 1f)
                        // A new list is built instead of mutating in place, and it is assigned to
                        // both the view and the activity so the two stay in step.
                        val updated = corners.toMutableList(); updated[dragIndex] = ScanWarp.Pt(nx, ny)
                        corners = updated; this@ScanAdjustActivity.corners = updated
                        invalidate(); return true
                    }
                }
                // Ends the drag; the next DOWN must pick a handle again.
                MotionEvent.ACTION_UP -> { dragIndex = -1; return true }
            }
            return super.onTouchEvent(e)
        }
    }
}
