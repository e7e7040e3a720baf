package com.ralterel.app

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

/**
 * A user folder screen. Lists the reports filed in the folder named by
 * [EXTRA_FOLDER_ID].
 */
class UserFolderActivity : BaseActivity() {

    companion object {
        const val EXTRA_FOLDER_ID = "user_folder_id"

        /** The library ("REPORT"/"DOCUMENT") of the folder opened, used when
         *  the folder def doesn't resolve. */
        const val EXTRA_LIBRARY = "user_folder_library"
    }

    private var folderId = "my-reports"
    private lateinit var adapter: FolderReportAdapter
    private var shown: List<GeneratedReport> = emptyList()
    private val rowDoubleTap = DoubleTap()
    private val select = LibrarySelect()
    private lateinit var selectBack: androidx.activity.OnBackPressedCallback

    /**
     * Which library this folder belongs to — read from the folder def when it
     * resolves, else the [EXTRA_LIBRARY] the caller passed, else "REPORT".
     * Drives the back destination below.
     */
    private fun folderLibrary(): String {
        val store = App.store(this)
        // Reads the extra directly rather than folderId, so this resolves the same folder even
        // while folderId still holds its initial default; a blank extra counts as absent.
        val id = intent.getStringExtra(EXTRA_FOLDER_ID)?.takeIf { it.isNotBlank() } ?: folderId
        return store.reportFolderDef(id)?.library
            ?: intent.getStringExtra(EXTRA_LIBRARY)
            ?: "REPORT"
    }

    /**
     * Origin-aware back:
     *   - opened FROM a library page, back returns to that page (Library/Vault);
     *   - otherwise back returns to the studio that matches the folder's
     *     library (Document Studio or Report Studio).
     */
    override fun getNavParentClass(): Class<*> {
        // Any library other than "DOCUMENT", including a missing or unknown one, is treated as the
        // report side.
        val doc = folderLibrary() == "DOCUMENT"
        return if (intent.getStringExtra("nav_origin") == "library") {
            if (doc) DocumentVaultActivity::class.java else ReportLibraryActivity::class.java
        } else {
            if (doc) DocumentStudioActivity::class.java else ReportStudioActivity::class.java
        }
    }

    // Report folder vs vault document folder lives in different libraries —
    // always highlight the pair that matches this folder's actual library.
    override fun getNavSection(): String = folderLibrary()

    private val vaultPicker = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> if (uris.isNotEmpty()) importPicked(uris) }

    /**
     * Whole-folder import via the folder picker; the picked tree is read and
     * filed into this folder.
     */
    private val vaultTreePicker = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.OpenDocumentTree()
    ) { treeUri -> if (treeUri != null) importTree(treeUri) }

    /**
     * Read the picked documents INTO this folder, off the main thread, then
     * hand the bytes to the store's importVaultFiles and report the outcome
     * via [VaultPick].
     */
    private fun importPicked(uris: List<android.net.Uri>) {
        val store = App.store(this)
        // Id and folder name are captured on the main thread so the worker never touches activity
        // state directly.
        val id = folderId
        val folderName = folderDef().name
        val activity = this
        Thread {
            val items = uris.map {
                VaultImport.Item(VaultPick.displayName(activity, it), VaultPick.readBytes(activity, it))
            }
            val result = store.importVaultFiles(id, items)
            runOnUiThread {
                // The import has already run by now; if the screen is closing, only the result
                // dialog and refresh are skipped.
                if (activity.isFinishing) return@runOnUiThread
                VaultPick.showResult(activity, result, folderName)
                activity.refresh()
            }
        }.start()
    }

    /**
     * Read a whole picked folder INTO THIS folder off the main thread, then
     * hand the items to the store's importVaultFiles and report the outcome
     * via [FolderPick].
     */
    private fun importTree(treeUri: android.net.Uri) {
        val store = App.store(this)
        val id = folderId
        val folderName = folderDef().name
        val activity = this
        Thread {
            val (items, plan) = FolderPick.folderItems(activity, treeUri)
            val r = store.importVaultFiles(id, items)
            // The summary counts only the added items, and carries over the failures and the
            // folders the plan skipped.
            val result = FolderImport.Result(r.added.size, r.failed, plan.skippedFolders)
            runOnUiThread {
                if (activity.isFinishing) return@runOnUiThread
                FolderPick.showResult(activity, result, folderName)
                activity.refresh()
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_folder)

        val store = App.store(this)
        folderId = intent.getStringExtra(EXTRA_FOLDER_ID)?.takeIf { it.isNotBlank() }
            ?: "my-reports"
        // A folder that no longer resolves closes the screen — except the two
        // default folder ids, which fall back to the default folders.
        if (store.reportFolderDef(folderId) == null &&
            folderId != "my-reports" &&
            folderId != "my-documents"
        ) { finish(); return }
        // The nav tab comes from the folder's own library, not the screen
        // that opened it.
        BottomNav.attach(
            this,
            if (folderDef().library == "DOCUMENT") 0 else 1
        )
        EdgeBar.attach(this)

        adapter = FolderReportAdapter()
        findViewById<ListView>(R.id.listUserFolder).apply {
            adapter = this@UserFolderActivity.adapter
            setOnItemLongClickListener { _, _, pos, _ ->
                shown.getOrNull(pos)?.let {
                    // In select mode a long press toggles the row instead of opening its menu.
                    if (select.active) { select.toggle(it.id); renderSelect() } else recordMenu(it)
                }
                // Returning true consumes the long press, so no item click follows it.
                true
            }
            setOnItemClickListener { _, _, pos, _ ->
                shown.getOrNull(pos)?.let {
                    if (select.active) { select.toggle(it.id); renderSelect() }
                    else ReportRecordActions.openRecord(this@UserFolderActivity, App.store(this@UserFolderActivity), it)
                }
            }
        }
        wireSelectChrome()
        // Document folders accept uploads — a button on the folder page adds
        // files straight into this folder.
        findViewById<android.widget.Button>(R.id.btnUserFolderAddFiles).apply {
            if (folderDef().library == "DOCUMENT") {
                visibility = android.view.View.VISIBLE
                setOnClickListener { vaultPicker.launch(arrayOf("*/*")) }
            } else visibility = android.view.View.GONE
        }
        // Same for importing a whole folder — into THIS user folder.
        findViewById<android.widget.Button>(R.id.btnUserFolderAddFolder).apply {
            if (folderDef().library == "DOCUMENT") {
                visibility = android.view.View.VISIBLE
                // A null start location lets the picker choose where it opens.
                setOnClickListener { vaultTreePicker.launch(null) }
            } else visibility = android.view.View.GONE
        }
        refresh()
    }

    /** Back exits select first; the select bar's own chrome. */
    private fun wireSelectChrome() {
        // Starts disabled; renderSelect enables it only while select mode is active, so otherwise
        // back follows normal navigation.
        selectBack = object : androidx.activity.OnBackPressedCallback(false) {
            override fun handleOnBackPressed() = exitSelect()
        }
        onBackPressedDispatcher.addCallback(this, selectBack)
        findViewById<android.widget.Button>(R.id.btnUserFolderSelect).setOnClickListener { enterSelect() }
        findViewById<android.widget.Button>(R.id.btnSelectCancel).setOnClickListener { exitSelect() }
        findViewById<android.widget.CheckBox>(R.id.cbSelectAll).setOnClickListener {
            if ((it as android.widget.CheckBox).isChecked) select.selectAll(shown.map { r -> r.id })
            else select.clearTicks()
            renderSelect()
        }
        findViewById<android.widget.Button>(R.id.btnSelectDelete).setOnClickListener {
            // Only selected ids that are still in the shown list are deleted.
            val items = shown.filter { s -> select.isSelected(s.id) }
            if (items.isEmpty()) {
                android.widget.Toast.makeText(this, R.string.sel_none, android.widget.Toast.LENGTH_SHORT).show()
            } else ReportRecordActions.deleteBatch(this, App.store(this), items) { exitSelect() }
        }
    }

    /**
     * firstId, when given from the long-press menu, starts select mode with that row already
     * ticked.
     */
    private fun enterSelect(firstId: String? = null) { select.enter(firstId); refresh() }

    fun exitSelect() { select.exit(); refresh() }

    /** Apply select-mode chrome + ticks to the current shown rows. */
    private fun renderSelect() {
        findViewById<android.view.View>(R.id.barSelect).visibility =
            if (select.active) android.view.View.VISIBLE else android.view.View.GONE
        findViewById<android.widget.Button>(R.id.btnUserFolderSelect).visibility =
            if (select.active) android.view.View.GONE else android.view.View.VISIBLE
        if (select.active) {
            findViewById<android.widget.TextView>(R.id.tvSelectCount).text =
                getString(R.string.sel_count, select.count())
            // Select-all is ticked only when every shown row is selected; an empty list leaves it
            // unticked.
            val ids = shown.map { it.id }
            findViewById<android.widget.CheckBox>(R.id.cbSelectAll).isChecked =
                ids.isNotEmpty() && ids.all { select.isSelected(it) }
        }
        // These guards let renderSelect run before onCreate has created the callback and the
        // adapter.
        if (::selectBack.isInitialized) selectBack.isEnabled = select.active
        if (::adapter.isInitialized) adapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // After onCreate has called finish() for a vanished folder, refresh and the return check
        // are both skipped.
        if (!isFinishing) refresh()
        // Consume a pending return to this folder, keyed by id and library.
        if (!isFinishing) ReturnToFolder.consumeIfReturning(this, "user:$folderId:${folderLibrary()}")
    }

    private fun folderDef(): ReportFolderDef {
        val store = App.store(this)
        // An unresolved "my-documents" falls back to the DOCUMENT default folder; any other
        // unresolved id, including "my-reports", gets the default report folder.
        return store.reportFolderDef(folderId) ?: if (folderId == "my-documents")
            store.defaultFolder("DOCUMENT") else store.defaultReportFolder()
    }

    fun refresh() {
        val store = App.store(this)
        findViewById<TextView>(R.id.tvUserFolderTitle).text = folderDef().name
        shown = store.reportsInUserFolder(folderId)
        findViewById<TextView>(R.id.tvUserFolderEmpty).apply {
            // The scanned-documents folder has its own empty text, checked
            // before the vault/report split picks a library.
            setText(
                when {
                    // The scanned-documents id is checked first, so it keeps its own empty text
                    // whatever library its def reports.
                    folderId == "scanned-documents" -> R.string.uf_scanned_empty
                    folderDef().library == "DOCUMENT" -> R.string.uf_vault_folder_empty
                    else -> R.string.uf_report_folder_empty
                }
            )
            visibility = if (shown.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
        }
        if (::adapter.isInitialized) adapter.notifyDataSetChanged()
        renderSelect()
    }

    /** Long-press menu for a file row; can also start select mode on it. */
    private fun recordMenu(rec: GeneratedReport) {
        ReportRecordActions.showMenu(this, App.store(this), rec, { refresh() },
            { enterSelect(rec.id) })
    }

    /** Rows for the reports filed in this folder. */
    inner class FolderReportAdapter : BaseAdapter() {
        override fun getCount(): Int = shown.size
        override fun getItem(position: Int): GeneratedReport = shown[position]
        /**
         * Ids are positions, so they are not stable across a refresh that reorders or removes
         * rows.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: layoutInflater.inflate(R.layout.item_report, parent, false)
            val rec = shown[position]
            val isDoc = rec.reportType == "DOCUMENT"
            // A filed document shows its title up top (when set) and its ref
            // in the meta line.
            row.findViewById<TextView>(R.id.tvReportName).text =
                if (isDoc && rec.title.isNotBlank()) rec.title else rec.fileName
            val typeLabel = when (rec.reportType) {
                "WEEKLY_HSE" -> getString(R.string.rt_weekly_hse)
                "MONTHLY_STATS" -> getString(R.string.rt_monthly_stats)
                "LEADERSHIP" -> getString(R.string.rt_leadership)
                "DOCUMENT" -> getString(R.string.rt_document)
                "PDF" -> getString(R.string.pdf_register_label)
                else -> getString(R.string.rt_scorecard)
            }
            row.findViewById<TextView>(R.id.tvReportMeta).text =
                if (isDoc) "${rec.docRef} · $typeLabel · ${rec.formatName}"
                else "$typeLabel · ${rec.formatName}"
            row.findViewById<TextView>(R.id.tvReportCounts).text =
                if (isDoc) Dates.stampOf(rec.generatedAt)
                else getString(R.string.report_meta_line, rec.totalCount, rec.openCount, rec.closedCount) +
                    " · " + Dates.stampOf(rec.generatedAt)
            // Circular icon badge styling for the row, by report type.
            val btn = row.findViewById<TextView>(R.id.tvReportArrow)
            // Styling key is "file:" plus the report type, e.g. "file:PDF".
            val family = "file:" + rec.reportType
            CircleUi.styleFileRow(this@UserFolderActivity, row, family,
                row.findViewById(R.id.tvReportName), row.findViewById(R.id.tvReportMeta),
                row.findViewById(R.id.tvReportCounts), btn, select.isSelected(rec.id))
            // This listener is reattached on every bind, so recycled rows act on the record they
            // currently show.
            btn.setOnClickListener {
                if (select.active) { select.toggle(rec.id); renderSelect() }
                else ReportRecordActions.showOptions(this@UserFolderActivity, App.store(this@UserFolderActivity), rec) { refresh() }
            }
            // Tick box — hidden until select mode is entered.
            row.findViewById<android.widget.CheckBox>(R.id.cbReportSelect).apply {
                visibility = if (select.active) View.VISIBLE else View.GONE
                isChecked = select.isSelected(rec.id)
            }
            return row
        }
    }
}
