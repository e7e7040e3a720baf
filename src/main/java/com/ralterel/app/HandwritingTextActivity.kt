/*
 * Turns a photo of a handwritten page into editable text and saves it as a Word file in a report
 * folder. onCreate reads the photo path and optional folder id from the intent, then decodes and
 * downsizes the photo on a worker thread. It hands the bitmap to DocScanOcr and puts the result
 * into the text box on the UI thread. Font buttons share the `font` field with saveWord, which
 * builds the document on another thread and stores it through App.store.
 */
package com.ralterel.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Reads a photographed handwritten page into an editable text box. The worker
 * corrects the text, picks a font and saves it as a Word file into the chosen
 * report folder (or the Scanned folder when none is given).
 */
class HandwritingTextActivity : BaseActivity() {

    /**
     * Null, or an id that reportFolderDef does not resolve, sends the saved file to the folder
     * from ensureScannedFolder.
     */
    private var folderId: String? = null
    private var font: HandwritingFonts.Font = HandwritingFonts.DEFAULT
    /**
     * Kept index-aligned with HandwritingFonts.FONTS, because paintFontRow looks up each button's
     * font by position.
     */
    private val fontButtons = ArrayList<Button>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_handwriting)
        BottomNav.attach(this, 0)
        EdgeBar.attach(this)

        folderId = intent.getStringExtra(EXTRA_FOLDER_ID)
        buildFontRow()

        findViewById<Button>(R.id.btnHwSave).setOnClickListener { saveWord() }

        val path = intent.getStringExtra(EXTRA_PHOTO_PATH)
        // Without a path the status shows failure and no recognition runs, but the save button
        // stays wired for typed text.
        if (path == null) {
            findViewById<TextView>(R.id.tvHwStatus).text = getString(R.string.hw_failed)
            return
        }
        findViewById<TextView>(R.id.tvHwStatus).text = getString(R.string.hw_reading)
        // Decoding and scaling run off the UI thread; catching Throwable also turns an
        // OutOfMemoryError on a huge photo into the failed status.
        Thread {
            val bmp = try {
                // Cap the longest side at 2400 px before recognition.
                var b: Bitmap? = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = 1 })
                if (b != null && maxOf(b.width, b.height) > 2400) {
                    // Example: a 4000×3000 photo gives s = 0.6, so it is scaled to 2400×1800;
                    // coerceAtLeast(1) keeps a very thin strip from reaching zero width or height.
                    val s = 2400f / maxOf(b.width, b.height)
                    b = Bitmap.createScaledBitmap(b, (b.width * s).toInt().coerceAtLeast(1),
                        (b.height * s).toInt().coerceAtLeast(1), true)
                }
                b
            } catch (e: Throwable) { null }
            runOnUiThread {
                if (bmp == null) {
                    findViewById<TextView>(R.id.tvHwStatus).text = getString(R.string.hw_failed)
                    return@runOnUiThread
                }
                findViewById<ImageView>(R.id.ivHwPage).setImageBitmap(bmp)
                // The callback is wrapped in runOnUiThread so the views are updated on the main
                // thread whatever thread it arrives on.
                DocScanOcr.recognize(bmp) { text ->
                    runOnUiThread {
                        val et = findViewById<EditText>(R.id.etHwText)
                        // A null or whitespace-only result counts as a failure and leaves the text
                        // box as it was.
                        val t = text?.trim().orEmpty()
                        if (t.isNotEmpty()) {
                            et.setText(t)
                            // Moves the cursor to the end so the worker can continue typing after
                            // the recognised text.
                            et.setSelection(et.text.length)
                            findViewById<TextView>(R.id.tvHwStatus).text = ""
                        } else {
                            findViewById<TextView>(R.id.tvHwStatus).text = getString(R.string.hw_failed)
                        }
                    }
                }
            }
        }.start()
    }

    private fun buildFontRow() {
        val row = findViewById<LinearLayout>(R.id.llHwFonts)
        // Both the row and the list are cleared so a second call does not duplicate the buttons.
        row.removeAllViews()
        fontButtons.clear()
        for (f in HandwritingFonts.FONTS) {
            val b = Button(this).apply {
                text = f.name
                isAllCaps = false
                typeface = android.graphics.Typeface.create(f.previewFamily, android.graphics.Typeface.NORMAL)
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = 8 }
                setOnClickListener { font = f; paintFontRow() }
            }
            fontButtons.add(b); row.addView(b)
        }
        paintFontRow()
    }

    /** Highlight the selected font and show the text box in it. */
    private fun paintFontRow() {
        for ((i, b) in fontButtons.withIndex()) {
            val f = HandwritingFonts.FONTS[i]
            // Fonts are matched by name, so the highlight follows `font` even when it is a
            // different object with the same name.
            val sel = f.name == font.name
            b.isSelected = sel
            b.typeface = android.graphics.Typeface.create(f.previewFamily,
                if (sel) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        }
        findViewById<EditText>(R.id.etHwText).typeface =
            android.graphics.Typeface.create(font.previewFamily, android.graphics.Typeface.NORMAL)
    }

    private fun saveWord() {
        val text = findViewById<EditText>(R.id.etHwText).text.toString().trim()
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.hw_empty, Toast.LENGTH_LONG).show(); return
        }
        // Taken before the thread starts so a font tapped during the save does not change this
        // document.
        val chosen = font
        Toast.makeText(this, R.string.building_report, Toast.LENGTH_SHORT).show()
        Thread {
            // runCatching turns any exception from the store or the document builder into the
            // failure toast.
            val result = runCatching {
                val store = App.store(this)
                val folder = folderId?.let { store.reportFolderDef(it) }
                    ?: store.ensureScannedFolder()
                val name = HandwritingDocx.fileName(Dates.today())
                val docx = HandwritingDocx.build(
                    getString(R.string.hw_doc_title), text, chosen.name)
                val entry = store.addVaultFile(folder.id, name, docx)
                Pair(folder.name, entry.fileName)
            }
            runOnUiThread {
                result.onSuccess { (folderName, fileName) ->
                    Toast.makeText(this, getString(R.string.hw_saved, folderName, fileName),
                        Toast.LENGTH_LONG).show()
                    // The screen closes only on success; on failure the text stays in the box so
                    // the save can be retried.
                    finish()
                }.onFailure {
                    Toast.makeText(this,
                        getString(R.string.report_failed, it.message ?: ""),
                        Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    override fun getNavSection() = "SCANEDIT"
    override fun getNavParentClass(): Class<*>? = ScanActivity::class.java

    companion object {
        /**
         * Intent extra keys that callers use to pass the photo file path and the target folder id.
         */
        const val EXTRA_PHOTO_PATH = "hw_photo_path"
        const val EXTRA_FOLDER_ID = "hw_folder_id"
    }
}
