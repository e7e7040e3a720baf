package com.ralterel.app

import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/**
 * The item report shown on the phone: a full-screen page holding the item's photo
 * and fields, as rendered by [ToolReportBitmap].
 *
 * It reuses [ToolReportBitmap.render] — the exact bitmap the download writes —
 * so the on-screen page matches the saved PNG.
 *
 * Actions:
 *  - **Share report** — shares the whole rendered page as one PNG
 *    (<item>_report.png). The PNG is written to cache/labels and shared through
 *    the FileProvider;
 *  - **Download report** — saves the page PNG to Pictures/GearBox (see
 *    [downloadPage]). Also offered by long-pressing the page.
 */
class ToolReportActivity : BaseActivity() {

    companion object {
        const val EXTRA_CODE = "code"
    }

    private lateinit var item: ToolItem
    private var page: Bitmap? = null // rendered once, reused by share/download

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty code, which takes the same not-found path as an unknown
        // code.
        val code = intent.getStringExtra(EXTRA_CODE) ?: ""
        val found = ToolStore(filesDir).findByCode(code)
        // The return after finish() is required: finish() does not end onCreate, and the code
        // below reads the lateinit item.
        if (found == null) {
            Toast.makeText(this, getString(R.string.tool_code_not_found), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        item = found

        val photoBytes = ToolStore(filesDir).photoBytes(item.code)
        // photo is null when there are no stored bytes or they fail to decode; render then draws
        // the no-photo hint.
        val photo = photoBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

        // Display labels for each report field key.
        val labels = mapOf(
            "report_title" to getString(R.string.tool_report_title),
            "no_photo" to getString(R.string.tool_no_photo),
            "name" to getString(R.string.tool_field_name),
            "model" to getString(R.string.tool_field_model),
            "serial" to getString(R.string.tool_field_serial),
            "type" to getString(R.string.tool_item_type),
            "condition" to getString(R.string.tool_field_condition),
            "defect" to getString(R.string.tool_field_defect)
        )
        // Rendered once at 1400 x 1800 ARGB_8888, about 10 MB (1400 * 1800 * 4 bytes), and kept
        // for share and download.
        page = ToolReportBitmap.render(item, photo, labels)

        // Layout: page (scrolls if needed) + hint + share / download / cancel, built in code.
        val col = ToolUi.column(this)

        col.addView(
            ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // With WRAP_CONTENT height, this sizes the view to the bitmap's 1400:1800 aspect
                // ratio at full width.
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageBitmap(page)
                // A long press on the report bitmap offers the download choice.
                setOnLongClickListener {
                    // offerDownload shows its own saved / failed toast, so downloadPage itself
                    // must not toast.
                    ToolReportDownload.offerDownload(this@ToolReportActivity, item) { downloadPage() }
                    // Returning true consumes the long press, so no click follows it.
                    true
                }
            }
        )

        // Hint that the page can be long-pressed.
        col.addView(
            ToolUi.label(this, getString(R.string.tool_report_longpress_hint), 14f)
        )

        col.addView(ToolUi.button(this, getString(R.string.tool_share_report)) {
            if (!sharePage()) {
                Toast.makeText(this, getString(R.string.tool_share_failed), Toast.LENGTH_LONG).show()
            }
        })

        col.addView(ToolUi.button(this, getString(R.string.tool_download_report)) {
            // Unlike the long-press path, this button shows its toast here.
            if (downloadPage()) {
                Toast.makeText(this, getString(R.string.tool_report_saved), Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, getString(R.string.tool_report_failed), Toast.LENGTH_LONG).show()
            }
        })

        col.addView(ToolUi.button(this, getString(R.string.tool_cancel)) { finish() })

        // wrap_content height so the column scrolls inside the ScrollView.
        col.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The column can be taller than the screen, so the ScrollView lets the page, hint and
        // buttons all be reached.
        setContentView(ScrollView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            addView(col)
        })
    }

    /** The rendered page written to cache/labels for sharing, or null on any write error. */
    private fun pageFile(): File? {
        val bmp = page ?: return null
        return try {
            // A failed mkdirs is not checked; the FileOutputStream then throws, and pageFile
            // returns null.
            val dir = File(cacheDir, "labels").apply { mkdirs() }
            // The name is fixed per item, so each share overwrites that item's previous file.
            File(dir, item.fileBase() + "_report.png")
                .also { file -> FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        } catch (e: Exception) {
            null
        }
    }

    // --- share ---------------------------------------------------------------

    /** Shares the report PNG through the FileProvider. */
    private fun sharePage(): Boolean {
        val file = pageFile() ?: return false
        return try {
            // The authority must match the provider declared for this app, and cache/labels must
            // be in its paths; otherwise this throws and sharePage returns false.
            val uri = FileProvider.getUriForFile(this, "com.ralterel.app.fileprovider", file)
            val whatsapp = Intent(Intent.ACTION_SEND).apply {
                // ClipData carries the URI so FLAG_GRANT_READ_URI_PERMISSION reaches the app
                // picked in the chooser, not just EXTRA_STREAM.
                clipData = ClipData.newUri(contentResolver, getString(R.string.tool_share_report), uri)
                putExtra(Intent.EXTRA_STREAM, uri)
                type = "image/png"
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(whatsapp, item.name))
            true
        } catch (e: Exception) {
            false
        }
    }

    // --- download (MediaStore on API 29+, public folder below) ---------------

    /** Saves the report PNG to Pictures/GearBox via the shared helper. */
    internal fun downloadPage(): Boolean {
        // Returns false if the page was never rendered.
        val bmp = page ?: return false
        return ToolReportDownload.save(this, item, bmp)
    }
}
