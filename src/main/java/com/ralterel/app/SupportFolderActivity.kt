/*
 * Shows the files stored in one support folder as a list, lets the user import single files or a
 * whole document tree into it, and offers per-file actions such as open, download, delete, share,
 * email, rename, move and PDF conversion. The folder id arrives as an intent extra and is resolved
 * against the store once in onCreate, and later actions read the shared folderId and files fields.
 * Imports and conversions read bytes on a plain background thread, write through SupportStore,
 * then return to the UI thread to report the result and call refresh. refresh reloads files from
 * the store and the adapter renders that same list, so a store change is followed by refresh to
 * keep list positions matching their records.
 */
package com.ralterel.app

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts

class SupportFolderActivity : BaseActivity() {

    /**
     * Default only until onCreate resolves the real folder.
     */
    private var folderId: String = "general"
    private lateinit var adapter: SupportFileAdapter
    /**
     * Snapshot that both the adapter and the click listeners index by position; it is replaced
     * wholesale by refresh.
     */
    private var files: List<SupportFileRec> = emptyList()
    private val rowDoubleTap = DoubleTap()

    /**
     * An empty list means the picker was cancelled, so nothing is imported.
     */
    private val pickAdd = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isNotEmpty()) importPicked(uris)
    }

    /**
     * The tree URI is null when the user backs out of the picker.
     */
    private val pickFolder = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { treeUri -> if (treeUri != null) importTree(treeUri) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support_folder)
        BottomNav.attach(this, 0)
        EdgeBar.attach(this)

        // A missing extra gives "", a blank one becomes null through ifBlank, and both end up as
        // "general".
        folderId = intent.getStringExtra(EXTRA_FOLDER_ID).orEmpty().ifBlank { null } ?: "general"
        val store = App.store(this)
        // Fall back to General rather than crash on a stale or missing id.
        val folder = store.supportFolders.find { it.id == folderId }
            ?: SupportStore.generalFolder(store)
        // Reassigned so that folderId names a folder that exists, even when the fallback was used.
        folderId = folder.id
        findViewById<TextView>(R.id.tvSupFolderTitle).text = folder.name

        findViewById<Button>(R.id.btnSupAddFile).setOnClickListener {
            pickAdd.launch(arrayOf("*/*"))
        }
        findViewById<Button>(R.id.btnSupAddFolder).setOnClickListener {
            pickFolder.launch(null)
        }

        adapter = SupportFileAdapter()
        val list = findViewById<ListView>(R.id.listSupFiles)
        list.adapter = adapter
        // getOrNull ignores a position that no longer exists in files, and returning true consumes
        // the long click.
        list.setOnItemLongClickListener { _, _, i, _ -> files.getOrNull(i)?.let(::fileMenu); true }
        list.setOnItemClickListener { _, _, i, _ ->
            val rec = files.getOrNull(i) ?: return@setOnItemClickListener
            val f = SupportStore.fileOf(App.store(this), rec)
            // A record can outlive its backing file, so existence is checked before opening.
            if (f.exists()) ReportActions.open(this, f)
            else Toast.makeText(this, getString(R.string.report_failed, "file missing"), Toast.LENGTH_LONG).show()
        }
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Picks up changes made while away; on first launch this runs right after the refresh in
        // onCreate.
        refresh()
    }

    private fun refresh() {
        files = SupportStore.filesIn(App.store(this), folderId)
        // The empty-state label is visible only when the folder has no files.
        findViewById<TextView>(R.id.tvSupFolderEmpty).visibility =
            if (files.isEmpty()) View.VISIBLE else View.GONE
        adapter.notifyDataSetChanged()
    }

    private fun importPicked(uris: List<Uri>) {
        val store = App.store(this)
        // Folder id and name are captured on the UI thread before the worker starts, so the import
        // goes to the folder that was open when the picker was launched.
        val dest = folderId
        val name = SupportStore.folderName(store, dest)
        Thread {
            // Every picked file is read fully into memory before anything is added to the store.
            val items = uris.map { VaultImport.Item(displayName(it), VaultPick.readBytes(this, it)) }
            val result = SupportStore.addFiles(store, dest, items)
            // Skips the result dialog and refresh if the activity is finishing by the time the
            // import completes.
            runOnUiThread { if (!isFinishing) { FolderPick.showResult(this, result, name); refresh() } }
        }.start()
    }

    private fun importTree(treeUri: Uri) {
        val store = App.store(this)
        val dest = folderId
        val name = SupportStore.folderName(store, dest)
        Thread {
            val (items, plan) = FolderPick.folderItems(this, treeUri)
            // Passing plan.skippedFolders lets the result report folders the tree walk left out.
            val result = SupportStore.addFiles(store, dest, items, plan.skippedFolders)
            runOnUiThread { if (!isFinishing) { FolderPick.showResult(this, result, name); refresh() } }
        }.start()
    }

    private fun displayName(uri: Uri): String {
        // Starts from the last path segment, or "file" if there is none, and is replaced by
        // DISPLAY_NAME only when the provider returns a row with a non-null value there.
        var name = uri.lastPathSegment ?: "file"
        contentResolver.query(uri, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (idx >= 0 && c.moveToFirst()) c.getString(idx)?.let { name = it }
        }
        return name
    }

    private fun fileMenu(rec: SupportFileRec) {
        val store = App.store(this)
        val f = SupportStore.fileOf(store, rec)
        // opts and codes are parallel lists, and the tapped index i selects codes[i], so the
        // optional convert entry shifts later positions without mixing up the actions; each label
        // must be added together with its code.
        val opts = mutableListOf<String>(); val codes = mutableListOf<String>()
        opts += getString(R.string.btn_download); codes += "download"
        opts += getString(R.string.delete); codes += "delete"
        opts += getString(R.string.btn_share); codes += "share"
        opts += getString(R.string.rec_email); codes += "email"
        opts += getString(R.string.sup_rename_file); codes += "rename"
        if (SupportConvert.targetsFor(rec.name).isNotEmpty()) {
            opts += getString(R.string.rec_save_format); codes += "convert"
        }
        opts += getString(R.string.sup_move_file); codes += "move"
        AlertDialog.Builder(this).setTitle(rec.name).setItems(opts.toTypedArray()) { _, i ->
            when (codes[i]) {
                "download" -> if (f.exists()) {
                    val ok = ReportActions.download(this, f, f.name)
                    Toast.makeText(this, if (ok) getString(R.string.downloaded_ok, f.name)
                        else getString(R.string.download_failed, ""), Toast.LENGTH_LONG).show()
                } else fileMissing()
                "delete" -> AlertDialog.Builder(this).setTitle(R.string.delete).setMessage(rec.name)
                    .setPositiveButton(R.string.delete) { _, _ ->
                        SupportStore.deleteFile(App.store(this), rec.id); refresh()
                    }.setNegativeButton(R.string.cancel, null).show()
                "share" -> if (f.exists()) ReportActions.shareGeneric(this, f) else fileMissing()
                "email" -> if (f.exists()) ReportActions.shareEmail(this, f, "") else fileMissing()
                "rename" -> renameDialog(rec)
                "move" -> moveDialog(rec)
                "convert" -> convertToPdf(rec)
            }
        }.setNegativeButton(R.string.cancel, null).show()
    }

    private fun fileMissing() =
        Toast.makeText(this, getString(R.string.report_failed, "file missing"), Toast.LENGTH_LONG).show()

    /**
     * The converted bytes are saved as a new file in the record's own folder, and the original
     * stays in place.
     */
    private fun convertToPdf(rec: SupportFileRec) {
        val store = App.store(this)
        val f = SupportStore.fileOf(store, rec)
        if (!f.exists()) { fileMissing(); return }
        Toast.makeText(this, R.string.building_report, Toast.LENGTH_SHORT).show()
        Thread {
            val r = runCatching {
                val out = SupportConvert.convert(rec.name, f.readBytes(), "pdf")
                    ?: error("convert")
                val newRec = SupportStore.addFiles(store, rec.folderId, listOf(
                    VaultImport.Item(SupportConvert.convertedName(rec.name, "pdf"), out)))
                newRec
            }
            runOnUiThread {
                // No toast or refresh once the activity is finishing.
                if (isFinishing) return@runOnUiThread
                r.onSuccess {
                    Toast.makeText(this, R.string.uf_convert_done, Toast.LENGTH_LONG).show()
                    refresh()
                }.onFailure {
                    Toast.makeText(this, getString(R.string.report_failed, it.message.orEmpty()),
                        Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun renameDialog(rec: SupportFileRec) {
        val input = EditText(this).apply {
            setText(rec.name); hint = getString(R.string.sup_file_name_hint)
        }
        AlertDialog.Builder(this).setTitle(R.string.sup_rename_file).setView(input)
            .setPositiveButton(R.string.uf_rename) { _, _ ->
                val v = input.text.toString().trim()
                // Input is trimmed, and an empty or all-space name leaves the file unchanged.
                if (v.isNotBlank()) { SupportStore.renameFile(App.store(this), rec.id, v); refresh() }
            }.setNegativeButton(R.string.cancel, null).show()
    }

    private fun moveDialog(rec: SupportFileRec) {
        val store = App.store(this)
        // The current folder is excluded, so with only one folder the method returns without
        // showing a dialog.
        val targets = SupportStore.folders(store).filter { it.id != folderId }
        if (targets.isEmpty()) return
        AlertDialog.Builder(this).setTitle(R.string.sup_move_file)
            .setItems(targets.map { it.name }.toTypedArray()) { _, i ->
                SupportStore.moveFile(store, rec.id, targets[i].id); refresh()
            }.setNegativeButton(R.string.cancel, null).show()
    }

    private inner class SupportFileAdapter : BaseAdapter() {
        override fun getCount() = files.size
        override fun getItem(position: Int) = files[position]
        /**
         * Positions act as ids, so an id refers to a different record after a refresh that
         * reorders files.
         */
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses a recycled row when one is given, so every field below is set again for each
            // position.
            val v = convertView ?: layoutInflater.inflate(R.layout.item_doc_file, parent, false)
            val rec = files[position]
            val name = v.findViewById<TextView>(R.id.tvDocFileName)
            val meta = v.findViewById<TextView>(R.id.tvDocFileMeta)
            name.text = rec.name
            // Builds a meta line such as type, size and creation stamp joined by " · ".
            meta.text = listOf(SupportTypes.label(rec.name), FileSizes.label(rec.sizeBytes),
                Dates.stampOf(rec.createdAt)).joinToString(" · ")
            val arrow = v.findViewById<TextView>(R.id.tvDocArrow)
            CircleUi.styleFileRow(this@SupportFolderActivity, v,
                "file:" + SupportConvert.extensionOf(rec.name), name, meta, null, arrow)
            // The arrow opens the same action menu as a long press.
            arrow.setOnClickListener { fileMenu(rec) }
            return v
        }
    }

    override fun getNavSection() = "SUPPORT"
    /**
     * Navigating up from this screen leads to SupportHubActivity.
     */
    override fun getNavParentClass(): Class<*>? = SupportHubActivity::class.java

    companion object { const val EXTRA_FOLDER_ID = "support_folder_id" }
}
