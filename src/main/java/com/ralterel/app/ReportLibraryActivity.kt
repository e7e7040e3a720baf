/*
 * Shows one library's records either as folder doors with counts or as a flat list of rows, and
 * runs multi-select and document import on top of that. onCreate wires the list, buttons and
 * search box, then refresh builds the view; onResume refreshes again. refresh filters the store's
 * records to this library and the active project, picks door mode or list mode, and refills
 * `hits`, which HitAdapter and the click listeners index by position. Every refresh, and every
 * tick toggle, ends in renderSelect, which syncs the selection bar, the Back callback and the list
 * rows. For import, chooseImportFolder stores pendingImportFolderId and launches a picker; the
 * picker callback reads that id once, imports on a background thread and refreshes on the UI
 * thread.
 */
package com.ralterel.app

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Lists the records of one library (REPORT, or DOCUMENT in a subclass).
 * With an empty search and no selection it shows folder doors with live
 * counts; while searching or selecting it shows a flat, newest-first list
 * of matching records with the folder each one is filed in.
 */
open class ReportLibraryActivity : BaseActivity() {

    /**
     * The navigation section and parent both come from `library`, so a subclass that overrides it
     * to DOCUMENT gets DocumentStudioActivity as its parent.
     */
    override fun getNavSection(): String = library
    override fun getNavParentClass(): Class<*> =
        if (library == "DOCUMENT") DocumentStudioActivity::class.java
                else ReportStudioActivity::class.java

    /** REPORT (default) or DOCUMENT — which library this activity shows. */
    protected open val library: String get() = "REPORT"

    /**
     * Rows shown in list mode; emptied in door mode. The adapter and both item listeners index
     * into it by position, so every reassignment is followed by notifyDataSetChanged.
     */
    private var hits: List<LibrarySearch.Hit> = emptyList()
    /**
     * Assigned in onCreate before the first refresh; renderSelect calls notifyDataSetChanged on
     * it, so a refresh before that assignment would throw.
     */
    private lateinit var adapter: HitAdapter

    // Multi-select state for this library's rows.
    protected val select = LibrarySelect()
    protected val rowDoubleTap = DoubleTap()
    /**
     * Starts disabled; renderSelect enables it only while selecting, so Back first leaves
     * selection mode instead of leaving the screen.
     */
    private lateinit var selectBack: OnBackPressedCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before anything else because a picker result can arrive after recreation, and
        // pendingImportFolder reads this field.
        pendingImportFolderId = savedInstanceState?.getString(STATE_PENDING_IMPORT_FOLDER)
        setContentView(R.layout.activity_report_library)
        BottomNav.attach(this, if (library == "DOCUMENT") 0 else 1)
        EdgeBar.attach(this)

        findViewById<TextView>(R.id.tvLibraryTitle).setText(
            if (library == "DOCUMENT") R.string.studio_vault_title else R.string.lib_title)
        findViewById<EditText>(R.id.etLibrarySearch).setHint(
            if (library == "DOCUMENT") R.string.studio_vault_search_hint
            else R.string.lib_search_hint
        )

        adapter = HitAdapter()
        val lv = findViewById<ListView>(R.id.listLibraryResults)
        lv.adapter = adapter
        // getOrNull makes a position outside `hits` do nothing instead of throwing.
        lv.setOnItemLongClickListener { _, _, pos, _ ->
            hits.getOrNull(pos)?.let { h ->
                // in selection mode a long press toggles the tick; otherwise
                // it opens the record menu, which can also start selecting
                if (select.active) {
                    // Only ticks and chrome change here, so renderSelect is enough; the rows
                    // themselves stay the same and no refresh is needed.
                    select.toggle(h.rec.id); renderSelect()
                } else ReportRecordActions.showMenu(
                    this, App.store(this), h.rec,
                    { refresh() }, { enterSelect(h.rec.id) })
            }
            // Returning true consumes the long press, so the item click listener does not also
            // fire.
            true
        }
        lv.setOnItemClickListener { _, _, pos, _ ->
            hits.getOrNull(pos)?.let { h ->
                // in selection mode a tap toggles ticks, opens nothing
                if (select.active) {
                    select.toggle(h.rec.id); renderSelect()
                } else ReportRecordActions.openRecord(this, App.store(this), h.rec)
            }
        }

        // Runs before the first refresh so the Back callback exists when renderSelect sets its
        // enabled state.
        wireSelectChrome()

        findViewById<Button>(R.id.btnLibraryCreateFolder).setOnClickListener {
            // Creates the folder in this library, then refreshes so its new door appears.
            ReportRecordActions.createFolder(this, App.store(this), library) { refresh() }
        }

        // Import entries exist only in the document library: pick files or a
        // folder tree and file them into a chosen folder.
        findViewById<Button>(R.id.btnLibraryAddFiles).apply {
            if (library == "DOCUMENT") {
                visibility = android.view.View.VISIBLE
                setOnClickListener { chooseImportFolder(folderMode = false) }
            } else visibility = android.view.View.GONE
        }
        findViewById<Button>(R.id.btnLibraryAddFolder).apply {
            if (library == "DOCUMENT") {
                visibility = android.view.View.VISIBLE
                setOnClickListener { chooseImportFolder(folderMode = true) }
            } else visibility = android.view.View.GONE
        }

        // Every edit reruns refresh from scratch; clearing the text returns to door mode unless
        // selecting.
        findViewById<EditText>(R.id.etLibrarySearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { refresh() }
        })

        // onResume follows onCreate and refreshes again, so the first screen is built twice.
        refresh()
    }

    override fun onResume() {
        super.onResume()
        refresh()
        ReturnToFolder.consumeIfReturning(this, null)
    }

    /**
     * Trimmed, so a search of only spaces counts as empty and shows the doors.
     */
    private fun query(): String =
        findViewById<EditText>(R.id.etLibrarySearch).text.toString().trim()

    // --- multi-select ------------------------------------------------------

    private fun wireSelectChrome() {
        selectBack = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() { exitSelect() }
        }
        // Registered with this activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, selectBack)

        findViewById<Button>(R.id.btnLibrarySelect)
            .setOnClickListener { enterSelect() }
        findViewById<Button>(R.id.btnSelectCancel)
            .setOnClickListener { exitSelect() }
        findViewById<android.widget.CheckBox>(R.id.cbSelectAll)
            .setOnClickListener { cb ->
                if ((cb as android.widget.CheckBox).isChecked)
                    // Select-all ticks only the ids in `hits`, that is the rows currently shown,
                    // which during a search is the matching subset.
                    select.selectAll(hits.map { it.rec.id })
                else select.clearTicks()
                renderSelect()
            }
        findViewById<Button>(R.id.btnSelectDelete).setOnClickListener {
            // Built from `hits`, so a ticked record that the current search hides is not deleted.
            val ticked = hits.map { it.rec }.filter { select.isSelected(it.id) }
            if (ticked.isEmpty()) Toast.makeText(this, R.string.sel_none, Toast.LENGTH_SHORT)
                .show()
            else ReportRecordActions.deleteBatch(this, App.store(this), ticked) {
                // After the batch delete, leaving selection mode also refreshes, which drops the
                // deleted records from view.
                exitSelect()
            }
        }
    }

    /**
     * The record menu passes the pressed record's id; the Select button passes none. refresh then
     * uses list mode whenever select.active is true, even with an empty search, so every pool
     * record becomes a row.
     */
    fun enterSelect(firstId: String? = null) {
        select.enter(firstId)
        refresh()
    }

    /**
     * With an empty search the following refresh returns to folder doors.
     */
    fun exitSelect() { select.exit(); refresh() }

    private fun renderSelect() {
        val bar = findViewById<View>(R.id.barSelect)
        bar.visibility = if (select.active) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.btnLibrarySelect)
            .visibility = if (select.active) View.GONE else View.VISIBLE
        if (select.active) {
            findViewById<TextView>(R.id.tvSelectCount)
                .text = getString(R.string.sel_count, select.count())
            val ids = hits.map { it.rec.id }
            // Checked only when every shown row is ticked; the isNotEmpty check stops an empty
            // list (where all() is true) from showing as checked. Example: 3 rows, 3 ticked gives
            // checked; 0 rows gives unchecked.
            findViewById<android.widget.CheckBox>(R.id.cbSelectAll).isChecked =
                ids.isNotEmpty() && ids.all { select.isSelected(it) }
        }
        // Guarded in case renderSelect runs before wireSelectChrome has created the callback.
        if (::selectBack.isInitialized) selectBack.isEnabled = select.active
        adapter.notifyDataSetChanged()
    }

    // --- Multi-file import into a document folder ----------------------------

    companion object {
        private const val STATE_PENDING_IMPORT_FOLDER = "pending_import_folder"
    }

    /** The folder a pick is filing into; kept in the saved instance state so
     *  a recreation while the picker is open does not lose it. */
    private var pendingImportFolderId: String? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written even when null; on restore getString then gives null, meaning no pick is
        // pending.
        outState.putString(STATE_PENDING_IMPORT_FOLDER, pendingImportFolderId)
    }

    /**
     * Let the user choose the destination folder first (the document
     * categories' folders plus the user's own), then launch the file or
     * folder-tree picker.
     */
    private fun chooseImportFolder(folderMode: Boolean) {
        val store = App.store(this)
        // Folder names of the document categories, passed so landingOptions can offer them
        // alongside the user's own folders.
        val pinned = StudioFormSpec.DOCUMENT_CATEGORIES.map {
            StudioFiling.documentFolderName(it.docType)
        }
        val options = VaultImport.landingOptions(store.userFolders("DOCUMENT"), pinned)
        AlertDialog.Builder(this)
            .setTitle(R.string.vault_add_choose_folder)
            .setItems(options.map { it.label }.toTypedArray()) { _, i ->
                val opt = options[i]
                val categoryName = opt.categoryName
                // A category option resolves its filing folder by library and name; any other
                // option looks up its folderId, with an empty id when it has none. A null result
                // closes the dialog without launching a picker.
                val def = if (categoryName != null) store.filingFolder("DOCUMENT", categoryName)
                          else store.reportFolderDef(opt.folderId ?: "")
                if (def == null) return@setItems
                // Set before launching so the result callback can find it; onSaveInstanceState
                // keeps it across recreation.
                pendingImportFolderId = def.id
                if (folderMode) vaultTreePicker.launch(null)
                else vaultPicker.launch(arrayOf("*/*"))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** The folder the current pick is filing into. One-shot: the pending id
     *  is cleared once read. */
    private fun pendingImportFolder(): ReportFolderDef? {
        val id = pendingImportFolderId ?: return null
        // Cleared on read, so a later result without a new folder choice gets null and shows the
        // no-folder toast.
        pendingImportFolderId = null
        return App.store(this).reportFolderDef(id)
    }

    private val vaultPicker = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isEmpty()) return@registerForActivityResult
        val store = App.store(this)
        val def = pendingImportFolder()
        if (def == null) {
            Toast.makeText(this, R.string.vault_add_no_folder, Toast.LENGTH_LONG).show()
            return@registerForActivityResult
        }
        // Reading every picked file's bytes and the import run off the UI thread; results are
        // posted back with runOnUiThread.
        Thread {
            // All picked files are read into memory as items before the import starts.
            val items = uris.map { VaultImport.Item(VaultPick.displayName(this, it), VaultPick.readBytes(this, it)) }
            val result = store.importVaultFiles(def.id, items)
            runOnUiThread {
                // Skips the result dialog and refresh when the activity is closing by the time the
                // import finishes.
                if (isFinishing) return@runOnUiThread
                VaultPick.showResult(this, result, def.name)
                refresh()
            }
        }.start()
    }

    private val vaultTreePicker = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { treeUri ->
        if (treeUri == null) return@registerForActivityResult
        val store = App.store(this)
        val def = pendingImportFolder()
        if (def == null) {
            Toast.makeText(this, R.string.vault_add_no_folder, Toast.LENGTH_LONG).show()
            return@registerForActivityResult
        }
        Thread {
            // folderItems returns both the files to import and a plan whose skipped folders are
            // reported alongside the import result.
            val (items, plan) = FolderPick.folderItems(this, treeUri)
            val result = store.importVaultFiles(def.id, items)
            // Combines the store's count of added files and its failures with the folders the plan
            // skipped into one summary for the result dialog.
            val outcome = FolderImport.Result(
                result.added.size,
                result.failed,
                plan.skippedFolders
            )
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                FolderPick.showResult(this, outcome, def.name)
                refresh()
            }
        }.start()
    }

    /**
     * Rebuilds the screen from the store. The pool keeps this library's records whose projectId
     * matches the active project; the document library also keeps records with a blank projectId.
     * projectId is non-null here (isBlank is called on it), so with no active project the report
     * library's pool is empty and the document library shows only blank-project records.
     */
    fun refresh() {
        val store = App.store(this)
        val project = App.activeProject(this)
        // This library's records for the active project; the document library
        // also keeps records filed without any project.
        val pool = store.reports
            .filter { StudioLibraries.libraryOf(it) == library }
            .filter { it.projectId == project?.id || (library == "DOCUMENT" && it.projectId.isBlank()) }
            .sortedByDescending { it.generatedAt }

        val doors = findViewById<android.view.View>(R.id.scrollLibraryFolders)
        val listView = findViewById<ListView>(R.id.listLibraryResults)
        val empty = findViewById<TextView>(R.id.tvLibraryEmpty)
        // Door mode needs both an empty trimmed search and no active selection; otherwise the flat
        // list is shown.
        if (query().isEmpty() && !select.active) {
            renderFolderDoors(pool)
            doors.visibility = android.view.View.VISIBLE
            listView.visibility = android.view.View.GONE
            if (pool.isEmpty()) {
                empty.text = getString(
                    if (library == "DOCUMENT") R.string.studio_vault_empty
                    else R.string.lib_empty
                )
                empty.visibility = android.view.View.VISIBLE
            } else empty.visibility = android.view.View.GONE
            // Door mode clears `hits` so no stale row can be indexed by a click.
            hits = emptyList()
            adapter.notifyDataSetChanged()
        } else {
            // Each record is paired with the label of the folder it is filed in, which the row's
            // meta line shows.
            val all = pool.map { rec ->
                LibrarySearch.Hit(rec, ReportRecordActions.folderLabel(this, store, rec))
            }
            // In selection mode with no search every pool record becomes a row; otherwise
            // LibrarySearch.search narrows the pool.
            hits = if (query().isEmpty()) all else LibrarySearch.search(all, query())
            doors.visibility = android.view.View.GONE
            listView.visibility = if (hits.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
            if (hits.isEmpty()) {
                // An empty pool shows the library-empty text; a non-empty pool with no matches
                // shows the no-match text filled with the query.
                empty.text = if (pool.isEmpty()) {
                    getString(
                        if (library == "DOCUMENT") R.string.studio_vault_empty
                        else R.string.lib_empty
                    )
                } else getString(
                    if (library == "DOCUMENT") R.string.studio_vault_no_match
                    else R.string.lib_no_match,
                    query()
                )
                empty.visibility = android.view.View.VISIBLE
            } else empty.visibility = android.view.View.GONE
            adapter.notifyDataSetChanged()
        }
        // Every refresh ends here so the selection bar, select-all box and Back callback match the
        // new `hits`.
        renderSelect()
    }

    private fun renderFolderDoors(libraryRecords: List<GeneratedReport>) {
        val store = App.store(this)
        val box = findViewById<LinearLayout>(R.id.libraryFolderDoors)
        // Doors are rebuilt from scratch on every refresh in door mode, so counts always reflect
        // the current pool.
        box.removeAllViews()

        // Builds one full-width door labelled with its count; its colour comes from CircleUi keyed
        // by "folder:" plus eyeKey, which is what the system door's colour picker changes.
        fun door(label: String, count: Int, eyeKey: String, open: () -> Unit): Button {
            return Button(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 0, 0, 8) }
                text = "📁  $label  ($count)"
                background = ThemeManager.rounded(this@ReportLibraryActivity, CircleUi.colorFor(this@ReportLibraryActivity, "folder:$eyeKey", eyeKey), 14)
                setTextColor(Color.WHITE)
                textSize = 15f
                typeface = Typeface.DEFAULT_BOLD
                setOnClickListener { open() }
            }
        }

        // A door onto a system summary folder; long-press picks its colour.
        fun systemDoor(sys: String) {
            // Counts the pool records whose ReportFolders.folderOf equals this system folder type.
            val count = libraryRecords.count { ReportFolders.folderOf(it) == sys }
            val button = door(getString(ReportFolders.titleRes(sys)), count, sys) {
                startActivity(Intent(this, ReportFolderActivity::class.java)
                    .putExtra("folder_type", sys)
                    .putExtra("nav_origin", "library"))
            }
            button.setOnLongClickListener {
                CircleUi.showPicker(this, "folder:$sys") { refresh() }
                true
            }
            box.addView(button)
        }

        // A door onto a user folder; without a folder row yet, the filing
        // folder is resolved by name when the door is opened.
        fun userDoor(def: ReportFolderDef?, name: String) {
            // Counts records whose effective folder id matches; a door without a folder row shows
            // 0.
            val count = if (def != null) libraryRecords.count { ReportFolders.effectiveFolderId(it) == def.id } else 0
            val button = door(name, count, def?.id ?: name) {
                // filingFolder is only called on tap, so the folder is resolved only once the user
                // opens the door.
                val f = def ?: App.store(this).filingFolder(library, name)
                startActivity(Intent(this, UserFolderActivity::class.java)
                    .putExtra("user_folder_id", f.id)
                    .putExtra("user_folder_library", library)
                    .putExtra("nav_origin", "library"))
            }
            // Only doors backed by an existing folder get the folder menu on long press.
            if (def != null) {
                button.setOnLongClickListener {
                    ReportRecordActions.folderMenu(this, store, def) { refresh() }
                    true
                }
            }
            box.addView(button)
        }

        // Report door order: catalog entries in catalog order, then the LEADERSHIP and SAFETY_OBS
        // system doors, then the remaining user folders.
        if (library == "REPORT") {
            val useful = store.userFolders(library)
            val bound = HashSet<String>()
            // Catalog doors first: summary routes open a system folder, the
            // rest bind to the user folder carrying the entry's name.
            for (u in ReportCatalog.ENTRIES) {
                val r = u.route
                if (r is ReportCatalog.Route.Summary) {
                    systemDoor(r.folderType)
                    continue
                }
                // The first user folder with the entry's name binds to it; its id goes into
                // `bound` so the loop below does not add a second door. Example: entry "X" and
                // folder "X" with id f1 give one door, and f1 is skipped later.
                val def = useful.firstOrNull { it.name == u.name }
                if (def != null) bound.add(def.id)
                userDoor(def, u.name)
            }
            systemDoor("LEADERSHIP")
            systemDoor("SAFETY_OBS")
            // Remaining user folders not already bound to a catalog door.
            for (f in useful) {
                // "my-reports" and bound folders are skipped; every other user folder gets its own
                // door.
                if (f.id == "my-reports" || f.id in bound) continue
                userDoor(f, f.name)
            }
        } else {
            val useful = store.userFolders("DOCUMENT")
            val bound = HashSet<String>()
            // Every document category gets a door, whether or not a folder with its name exists
            // yet.
            for (c in StudioFormSpec.DOCUMENT_CATEGORIES) {
                val name = StudioFiling.documentFolderName(c.docType)
                val def = useful.firstOrNull { it.name == name }
                if (def != null) bound.add(def.id)
                userDoor(def, name)
            }
            // These default document folder ids never get a door of their own here.
            val defaults = setOf("my-documents", "saved-files", "scanned-documents")
            for (f in useful) {
                if (f.id in defaults || f.id in bound) continue
                userDoor(f, f.name)
            }
        }
    }

    /**
     * Reads `hits` directly; the item id is just the position, which changes whenever `hits`
     * changes.
     */
    private inner class HitAdapter : BaseAdapter() {
        override fun getCount() = hits.size
        override fun getItem(position: Int) = hits[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled row when given one, so every field and listener below is set
            // again on each call.
            val view = convertView
                ?: layoutInflater.inflate(R.layout.item_report, parent, false)
            val h = hits[position]
            val r = h.rec
            // Documents with a title show it; everything else shows the file name.
            val docHead = r.reportType == "DOCUMENT" && r.title.isNotBlank()
            view.findViewById<TextView>(R.id.tvReportName).text =
                if (docHead) r.title else r.fileName
            // Plain-language type name instead of the raw type token.
            val typeName = when (r.reportType) {
                "PDF" -> getString(R.string.pdf_register_label)
                "WEEKLY_HSE" -> getString(R.string.rt_weekly_hse)
                "MONTHLY_STATS" -> getString(R.string.rt_monthly_stats)
                "DOCUMENT" -> getString(R.string.rt_document)
                "LEADERSHIP" -> getString(R.string.rt_leadership)
                else -> getString(R.string.rt_scorecard)
            }
            // Blank parts are dropped before joining, so an empty formatName leaves no extra
            // separator.
            view.findViewById<TextView>(R.id.tvReportMeta).text =
                listOf(typeName, r.formatName, getString(R.string.lib_in_folder, h.folderLabel))
                    .filter { it.isNotBlank() }.joinToString(" · ")
            // Filed date and time.
            view.findViewById<TextView>(R.id.tvReportCounts).text =
                Dates.stampOf(r.generatedAt)
            val arrow = view.findViewById<TextView>(R.id.tvReportArrow)
            // Row colours keyed by the record's type.
            CircleUi.styleFileRow(
                this@ReportLibraryActivity,
                view,
                "file:" + r.reportType,
                view.findViewById(R.id.tvReportName),
                view.findViewById(R.id.tvReportMeta),
                view.findViewById(R.id.tvReportCounts),
                arrow,
                select.isSelected(r.id)
            )
            // Reattached on each bind because rows are reused; select.active is read at click
            // time, so the arrow follows the current mode.
            arrow.setOnClickListener {
                if (select.active) {
                    select.toggle(r.id)
                    renderSelect()
                } else {
                    ReportRecordActions.showOptions(
                        this@ReportLibraryActivity, App.store(this@ReportLibraryActivity),
                        r) { refresh() }
                }
            }
            // The tick box is shown only in selection mode and mirrors the record's selected
            // state.
            view.findViewById<android.widget.CheckBox>(R.id.cbReportSelect).apply {
                visibility = if (select.active) View.VISIBLE else View.GONE
                isChecked = select.isSelected(r.id)
            }
            return view
        }
    }

}
