/*
 * onCreate resolves the folder from the store, and refresh then keeps the files list and its
 * adapter in step. refresh runs on create, on resume and after each import, extraction or delete.
 * Imports copy the picked documents into the store on a worker thread and pass the readable ones
 * to extractInTurn, which starts each extraction only from the previous one's completion callback.
 * extractBook is public in the companion and takes any Activity. On one worker thread it chains
 * readBook, ocrPdf and recognize, then reports back on the UI thread.
 */
package com.ralterel.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The files of one knowledge folder (extras knowledge_section, knowledge_folder_id): add files
 * from the phone or find a book for this folder, open / download / share a file, read a file's
 * text so the section's Ask can search it, and delete.
 *
 * Reading follows [BookText.planFor]: text formats and PDFs with a text layer ([PdfText]) are
 * read directly; a scanned PDF is read by OCR ([DocScanOcr]) over its first
 * [BookText.OCR_MAX_PAGES] pages.
 */
class KnowledgeFolderActivity : BaseActivity() {

    /**
     * Falls back to SCAFFOLDING when neither the extra nor the folder names a valid section. It
     * also picks the subtitle and is passed to imports and to the finder screen.
     */
    private var section = KnowledgeSections.SCAFFOLDING
    /**
     * Stays empty until onCreate finds the folder, and onResume refreshes only once it is set.
     */
    private var folderId = ""
    /**
     * The adapter and item clicks read this snapshot. Only refresh replaces it, and refresh then
     * notifies the adapter, so positions match the list last drawn.
     */
    private var files: List<KnowledgeFileRec> = emptyList()
    private lateinit var adapter: FileAdapter

    /**
     * The import button launches this picker for any MIME type. A cancelled pick returns an empty
     * list and imports nothing.
     */
    private val pickFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) importPicked(uris)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_knowledge_folder)
        BottomNav.attach(this, 0)
        EdgeBar.attach(this)
        ThemeManager.applyHeader(this, findViewById(R.id.kfHeader))

        section = intent.getStringExtra(KnowledgeActivity.EXTRA_SECTION)
            ?.takeIf { KnowledgeSections.isSection(it) } ?: KnowledgeSections.SCAFFOLDING
        val store = App.store(this)
        // A missing extra gives a null id, which matches no folder, so the screen shows a message
        // and closes.
        val folder = store.knowledgeFolders.firstOrNull { it.id == intent.getStringExtra(EXTRA_FOLDER_ID) }
        if (folder == null) {
            Toast.makeText(this, R.string.kf_folder_missing, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        folderId = folder.id
        // The folder's own section wins over the extra.
        section = folder.section.takeIf { KnowledgeSections.isSection(it) } ?: section
        findViewById<TextView>(R.id.tvKfTitle).text = folder.name
        // Any section other than confined, fire and crane shows the scaffolding tile title.
        findViewById<TextView>(R.id.tvKfSection).setText(when (section) {
            KnowledgeSections.CONFINED -> R.string.know_confined_title
            KnowledgeSections.FIRE -> R.string.know_fire_title
            KnowledgeSections.CRANE -> R.string.know_crane_title
            else -> R.string.tile_scaffolding
        })

        findViewById<Button>(R.id.btnKfImport).setOnClickListener { pickFiles.launch(arrayOf("*/*")) }
        findViewById<Button>(R.id.btnKfFind).setOnClickListener {
            startActivity(Intent(this, FindBookActivity::class.java)
                .putExtra(FindBookActivity.EXTRA_SECTION, section)
                .putExtra(FindBookActivity.EXTRA_FOLDER_ID, folderId))
        }

        adapter = FileAdapter()
        findViewById<ListView>(R.id.listKfFiles).apply {
            adapter = this@KnowledgeFolderActivity.adapter
            // getOrNull ignores a tap on a position that is no longer in files.
            setOnItemClickListener { _, _, pos, _ -> files.getOrNull(pos)?.let(::fileMenu) }
        }
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Books found and downloaded on the finder screen appear on return.
        if (folderId.isNotEmpty()) refresh()
    }

    private fun refresh() {
        files = KnowledgeStore.filesIn(App.store(this), folderId)
        findViewById<TextView>(R.id.tvKfEmpty).visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
        adapter.notifyDataSetChanged()
    }

    /**
     * The folder id, section and title are captured on the UI thread before the worker starts, so
     * the worker never reads views.
     */
    private fun importPicked(uris: List<Uri>) {
        val store = App.store(this)
        val dest = folderId
        val destSection = section
        val folderName = findViewById<TextView>(R.id.tvKfTitle).text.toString()
        Thread {
            val added = mutableListOf<KnowledgeFileRec>()
            val failed = mutableListOf<String>()
            for (uri in uris) {
                val name = VaultPick.displayName(this, uri)
                val bytes = VaultPick.readBytes(this, uri)
                // A uri whose bytes cannot be read is reported by name and skipped, and the
                // remaining files still import.
                if (bytes == null) { failed += name; continue }
                added += KnowledgeStore.addFile(store, destSection, dest, name, bytes, SOURCE_IMPORT)
            }
            runOnUiThread {
                // The UI update is dropped when the screen is closing, but files already added
                // stay in the store.
                if (isFinishing) return@runOnUiThread
                refresh()
                VaultPick.report(this, folderName, added.size, failed, 0)
                // Each readable file is read as a book, one after the other.
                extractInTurn(added.filter { BookText.planFor(it.name) != BookText.Mode.NONE })
            }
        }.start()
    }

    /**
     * Runs extractions strictly one at a time. The next file starts only inside the previous
     * onDone, and a closing screen stops the chain. For files A, B and C, B begins after A's
     * message and C after B's.
     */
    private fun extractInTurn(queue: List<KnowledgeFileRec>) {
        val next = queue.firstOrNull() ?: return
        extractBook(this, App.store(this), next) {
            if (!isFinishing) { refresh(); extractInTurn(queue.drop(1)) }
        }
    }

    private fun fileMenu(rec: KnowledgeFileRec) {
        // opts holds the labels and codes holds the matching action keys, kept in step so the
        // tapped index i maps to its action. An unreadable format gets only delete.
        val opts = mutableListOf<String>(); val codes = mutableListOf<String>()
        if (BookText.planFor(rec.name) != BookText.Mode.NONE) {
            // A file that is already a book gets the re-extract label, but both labels run the
            // same extractBook.
            opts += getString(if (rec.isBook()) R.string.kf_reextract else R.string.kf_extract); codes += "extract"
        }
        opts += getString(R.string.delete); codes += "delete"
        AlertDialog.Builder(this).setTitle(rec.name).setItems(opts.toTypedArray()) { _, i ->
            when (codes[i]) {
                "extract" -> extractBook(this, App.store(this), rec) { if (!isFinishing) refresh() }
                "delete" -> AlertDialog.Builder(this).setTitle(R.string.delete).setMessage(rec.name)
                    .setPositiveButton(R.string.delete) { _, _ ->
                        KnowledgeStore.deleteFile(App.store(this), rec.id); refresh()
                    }.setNegativeButton(R.string.cancel, null).show()
            }
        }.setNegativeButton(R.string.cancel, null).show()
    }

    /** The stored file, or null (with a message) when it is gone from disk. */
    private fun existing(rec: KnowledgeFileRec): File? {
        val f = KnowledgeStore.fileOf(App.store(this), rec)
        if (f.exists()) return f
        Toast.makeText(this, getString(R.string.report_failed, "file missing"), Toast.LENGTH_LONG).show()
        return null
    }

    /**
     * The order matters. An OCR book is checked before any book, and an unreadable format only for
     * files not yet books. extractMode is compared with the lowercase mode name that extractBook
     * stores, such as "ocr".
     */
    private fun stateLabel(rec: KnowledgeFileRec): String = getString(when {
        rec.isBook() && rec.extractMode == BookText.Mode.OCR.name.lowercase(Locale.ROOT) -> R.string.kf_state_ocr
        rec.isBook() -> R.string.kf_state_text
        BookText.planFor(rec.name) == BookText.Mode.NONE -> R.string.kf_state_unreadable
        else -> R.string.kf_state_none
    })

    private inner class FileAdapter : BaseAdapter() {
        override fun getCount() = files.size
        override fun getItem(position: Int) = files[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The texts and the three row buttons are bound again for every position.
            val v = convertView ?: layoutInflater.inflate(R.layout.item_knowledge_file, parent, false)
            val rec = files[position]
            v.findViewById<TextView>(R.id.tvKnowFileName).text = rec.name
            v.findViewById<TextView>(R.id.tvKnowFileMeta).text =
                listOf(FileSizes.label(rec.sizeBytes), Dates.stampOf(rec.createdAt), stateLabel(rec)).joinToString(" · ")
            v.findViewById<Button>(R.id.btnKnowOpen).apply {
                visibility = View.VISIBLE
                // Existence is checked when the button is tapped, not when the row is bound, so a
                // file removed in the meantime gets the missing message.
                setOnClickListener { existing(rec)?.let { ReportActions.open(this@KnowledgeFolderActivity, it) } }
            }
            v.findViewById<Button>(R.id.btnKnowDownload).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    val f = existing(rec) ?: return@setOnClickListener
                    val ok = ReportActions.download(this@KnowledgeFolderActivity, f, f.name)
                    Toast.makeText(this@KnowledgeFolderActivity,
                        if (ok) getString(R.string.downloaded_ok, f.name) else getString(R.string.download_failed, ""),
                        Toast.LENGTH_LONG).show()
                }
            }
            v.findViewById<Button>(R.id.btnKnowShare).apply {
                visibility = View.VISIBLE
                setOnClickListener { existing(rec)?.let { ReportActions.shareGeneric(this@KnowledgeFolderActivity, it) } }
            }
            return v
        }
    }

    companion object {
        const val EXTRA_FOLDER_ID = "knowledge_folder_id"
        /**
         * Source tag stored with files added through the phone picker.
         */
        private const val SOURCE_IMPORT = "import"
        /** Width a scanned page is rendered at for OCR. */
        private const val OCR_WIDTH_PX = 1700
        /**
         * Each page gets its own wait in recognize. An unanswered page counts as no text, and the
         * loop moves on to the next page.
         */
        private const val OCR_PAGE_TIMEOUT_S = 60L

        /**
         * Reads [rec]'s text and stores it with [KnowledgeStore.setExtracted], which makes the
         * file a book the section's Ask searches. The work runs off the UI thread; a message says
         * how it went, and [onDone] then runs on the UI thread, whatever the outcome.
         */
        fun extractBook(activity: Activity, store: Store, rec: KnowledgeFileRec, onDone: () -> Unit) {
            // Must be called on the UI thread, because it shows a Toast before the worker starts.
            Toast.makeText(activity, activity.getString(R.string.kf_extracting, rec.name), Toast.LENGTH_SHORT).show()
            Thread {
                // Any exception while reading, such as a corrupt document or a deleted file,
                // becomes empty TEXT. The message then says no text was found rather than not
                // readable.
                val (text, mode) = runCatching { readBook(store, rec) }.getOrElse { "" to BookText.Mode.TEXT }
                // Text is stored only for a readable format with non-blank text. Otherwise the
                // store is left untouched.
                val ok = mode != BookText.Mode.NONE && text.isNotBlank()
                if (ok) KnowledgeStore.setExtracted(store, rec.id, text, mode.name.lowercase(Locale.ROOT))
                activity.runOnUiThread {
                    // NONE is checked first, so an unsupported format never reports "no text".
                    val msg = when {
                        mode == BookText.Mode.NONE -> activity.getString(R.string.kf_not_readable, rec.name)
                        !ok -> activity.getString(R.string.kf_no_text, rec.name)
                        mode == BookText.Mode.OCR -> activity.getString(R.string.kf_extracted_ocr, rec.name)
                        else -> activity.getString(R.string.kf_extracted, rec.name)
                    }
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                    // onDone runs after the message in every outcome, and extractInTurn relies on
                    // this to start the next file.
                    onDone()
                }
            }.start()
        }

        /** The file's text and how it was read; NONE for a format that is not read. */
        private fun readBook(store: Store, rec: KnowledgeFileRec): Pair<String, BookText.Mode> {
            val file = KnowledgeStore.fileOf(store, rec)
            // The extension is everything after the last dot, lowercased. A name without a dot
            // gives an empty extension and falls to the UTF-8 branch if planFor allows it.
            val ext = rec.name.substringAfterLast('.', "").lowercase(Locale.ROOT)
            // This check comes before the bytes are read, so unsupported formats are never loaded.
            if (BookText.planFor(rec.name) == BookText.Mode.NONE) return "" to BookText.Mode.NONE
            val bytes = file.readBytes()
            if (ext == "pdf") {
                // A thin text layer means scanned pages.
                val layer = PdfText.extract(bytes)
                // planFor is asked again with the trimmed length of the text layer. Only an OCR
                // answer switches to rendering pages; otherwise the layer is kept, even when it is
                // short.
                return when (BookText.planFor(rec.name, layer.trim().length)) {
                    BookText.Mode.OCR -> ocrPdf(file) to BookText.Mode.OCR
                    else -> layer to BookText.Mode.TEXT
                }
            }
            val text = when (ext) {
                "docx" -> DocxText.extract(bytes)
                "pptx" -> PptxText.extract(bytes)
                else -> String(bytes, Charsets.UTF_8)
            }
            // A null from the docx or pptx reader becomes empty text, which extractBook reports as
            // no text.
            return text.orEmpty() to BookText.Mode.TEXT
        }

        /** OCR over the PDF's first pages, one rendered page at a time. */
        private fun ocrPdf(file: File): String {
            val out = StringBuilder()
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                PdfRenderer(fd).use { renderer ->
                    for (i in 0 until minOf(renderer.pageCount, BookText.OCR_MAX_PAGES)) {
                        // use closes the page before recognition starts, since PdfRenderer allows
                        // only one open page at a time.
                        val bmp = renderer.openPage(i).use { page ->
                            val h = (OCR_WIDTH_PX.toFloat() * page.height / page.width).toInt().coerceAtLeast(1)
                            Bitmap.createBitmap(OCR_WIDTH_PX, h, Bitmap.Config.ARGB_8888).apply {
                                // White first, so a page without its own background is not transparent.
                                eraseColor(Color.WHITE)
                                page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            }
                        }
                        val text = recognize(bmp)
                        // Blank pages add nothing. Each recognized page is trimmed and followed by
                        // a blank line, and the final trim removes the last separator.
                        if (!text.isNullOrBlank()) out.append(text.trim()).append("\n\n")
                    }
                }
            }
            return out.toString().trim()
        }

        /** Waits for [DocScanOcr]'s answer on this worker thread; a page that takes too long reads as no text. */
        private fun recognize(bmp: Bitmap): String? {
            // The latch turns DocScanOcr's callback into a blocking wait on the worker thread.
            val latch = CountDownLatch(1)
            var text: String? = null
            DocScanOcr.recognize(bmp) { text = it; latch.countDown() }
            // await returns at the timeout even without an answer, and text then stays null. A
            // callback that arrives later no longer changes the returned value.
            latch.await(OCR_PAGE_TIMEOUT_S, TimeUnit.SECONDS)
            return text
        }
    }
}
