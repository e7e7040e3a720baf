/*
 * Loads text from a file path given in the intent, lets the user edit it, then asks for an output
 * format and a target folder before building the document off the UI thread. Control runs from the
 * button through chooseFormat, chooseFolder and makeDocument to showReportResult, which stores
 * each returned file in the folder and closes the screen on success. baseName is read once in
 * onCreate and later used for both titles passed to the builder.
 */
package com.ralterel.app

import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import java.io.File

/**
 * Edits text read from a file and turns it into a document in a chosen format,
 * saved into one of the user's folders.
 */
class PdfTextEditActivity : BaseActivity() {

    companion object {
        const val EXTRA_TEXT_PATH = "pdf_edit_text_path"
        const val EXTRA_BASE_NAME = "pdf_edit_base_name"
    }

    /**
     * Kept as the fallback when the intent carries no base name.
     */
    private var baseName = "document"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_text_edit)
        BottomNav.attach(this, 0)
        EdgeBar.attach(this)

        baseName = intent.getStringExtra(EXTRA_BASE_NAME) ?: "document"
        // A missing path and an unreadable file both give empty text, so the editor opens blank
        // instead of failing.
        val initial = intent.getStringExtra(EXTRA_TEXT_PATH)?.let {
            runCatching { File(it).readText() }.getOrNull()
        } ?: ""

        val text = findViewById<EditText>(R.id.etPdfEditText)
        text.setText(initial)
        text.setSelection(text.text.length)                 // cursor at the end

        findViewById<Button>(R.id.btnPdfMakeDoc).setOnClickListener {
            val edited = text.text.toString()
            // Whitespace-only text counts as empty, so no format dialog opens.
            if (edited.isBlank()) {
                Toast.makeText(this, R.string.pdf_edit_empty, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            chooseFormat(edited)
        }
    }

    /**
     * Any format other than the four listed gets the JPG label.
     */
    private fun formatLabel(format: String): String =
        getString(
            when (format) {
                "pdf" -> R.string.out_pdf
                "docx" -> R.string.out_word
                "pptx" -> R.string.out_ppt
                "xlsx" -> R.string.out_excel
                else -> R.string.out_jpg
            },
        )

    private fun chooseFormat(edited: String) {
        val formats = PdfTextDoc.FORMATS
        val labels = formats.map { formatLabel(it) }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.pdf_choose_format)
            .setItems(labels) { _, which -> chooseFolder { folderId -> makeDocument(folderId, edited, formats[which]) } }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun chooseFolder(onPick: (folderId: String) -> Unit) {
        LandingChooser.show(this, App.store(this), R.string.scan_folder) { onPick(it.id) }
    }

    private fun makeDocument(folderId: String, edited: String, format: String) {
        Toast.makeText(this, R.string.building_report, Toast.LENGTH_SHORT).show()
        // runCatching turns any builder exception into a failed Result, so the UI thread can
        // report it instead of the worker thread crashing.
        Thread {
            val result = runCatching {
                PdfTextDoc.fromText(baseName, baseName + " text", edited, format, Dates.today())
            }
            runOnUiThread { showReportResult(result, folderId) }
        }.start()
    }

    private fun showReportResult(resultItems: Result<List<Pair<String, ByteArray>>>, folderId: String) {
        resultItems.onSuccess { items ->
            val store = App.store(this)
            var firstTitle = ""
            // Each pair is a title and its bytes; only the first stored file name is kept, for the
            // single-item message.
            items.forEach { (t, bytes) ->
                val report = store.addVaultFile(folderId, t, bytes)
                if (firstTitle.isEmpty()) firstTitle = report.fileName
            }
            val folderName = store.reportFolderDef(folderId)?.name ?: ""
            // For example, three items give the pages message with count 3, while one item gives
            // the saved message followed by its file name in parentheses.
            val msg = if (items.size > 1) getString(R.string.pdf_saved_pages, items.size, folderName)
                      else getString(R.string.pdf_saved, folderName) + " (" + firstTitle + ")"
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            finish()
        }
        // On failure the activity stays open, so the edited text remains for another try.
        resultItems.onFailure {
            Toast.makeText(this, getString(R.string.report_failed, it.message ?: ""), Toast.LENGTH_LONG).show()
        }
    }

    // The app-bar Back returns to the PDF editor.
    override fun getNavParentClass(): Class<*> = PdfEditorActivity::class.java
}
