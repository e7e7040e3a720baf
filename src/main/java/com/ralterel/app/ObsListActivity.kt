/*
 * Shows the active project's observations as one flat list of rows built from folder groups, and
 * lets the user search, select, copy, paste, move, share, download, zip and delete them. refresh()
 * is the single place that rereads the store, applies the status filter and search text, drops
 * stale selections and rebuilds rows; it runs on resume and after every change. The item listeners
 * and the adapter read rows by position, so rows must be rebuilt before notifyDataSetChanged. The
 * open-folder key, selection set, copy buffer and pending picker key are shared by the menus and
 * the adapter, and each menu pairs a label list with an action list by index.
 */
package com.ralterel.app

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

/**
 * Observation list with a search box. Observations are grouped into day folders
 * and manual folders; tapping a folder opens it, tapping a card opens full detail.
 * Every observation shows a colored status pill; the arrow on a card opens the
 * option sheet, and **long-press** opens the selection menu (Select, Copy, Share, ...).
 */
class ObsListActivity : BaseActivity() {

    /**
     * Only ALL is ever assigned here, so refresh() takes the unfiltered branch unless filter is
     * changed elsewhere.
     */
    private enum class Filter { ALL, OPEN, CLOSED, OVERDUE }

    private var filter = Filter.ALL
    private var query = ""
    /**
     * Result of the last refresh() after filtering and search; it is assigned but not read
     * anywhere in this class.
     */
    private var shown: List<Observation> = emptyList()
    /**
     * Ids of observations picked with Select or Select All, in the order they were added; while it
     * is non-empty, the bulk actions work on it instead of the pressed card.
     */
    private val selectedObsIds = linkedSetOf<String>()
    /**
     * Copy buffer filled by the Copy action and emptied by a paste, so one copy can be pasted
     * once.
     */
    private val copiedObsIds = mutableListOf<String>()

    /** Key of the open folder; null = the folder list. */
    private var openFolderKey: String? = null

    /** One display row: folder header, back row or an observation. */
    private sealed class Row {
        /**
         * Row for a folder; in the folder list it is followed by that folder's observations.
         */
        data class Header(val group: ObsFolders.Group) : Row()
        data class Obs(val obs: Observation) : Row()
        /**
         * Shown only as the first row while a folder is open; tapping it returns to the folder
         * list.
         */
        object Back : Row()
    }
    /**
     * Snapshot that the adapter and both item listeners index by position; replaced only in
     * refresh().
     */
    private var rows: List<Row> = emptyList()

    private lateinit var adapter: ObsAdapter

    /** Observation-folder key that the next picked photo batch is added to. */
    private var pendingFolderKey: String? = null
    /**
     * Registered in a field initializer so that registration happens before the activity starts,
     * as the result API requires. The key is read and cleared first, so a stale key cannot route a
     * later batch to the wrong folder; a cancelled pick gives an empty list and imports nothing.
     */
    private val folderPhotoPicker = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val key = pendingFolderKey; pendingFolderKey = null
        if (key != null && uris.isNotEmpty()) importPhotosIntoFolder(key, uris)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_obs_list)
        BottomNav.attach(this, 0)
        EdgeBar.attach(this)

        findViewById<View>(R.id.btnObsNew).setOnClickListener {
            startActivity(Intent(this, ObsEditActivity::class.java))
        }
        // Close Out — opens the pick-an-observation screen.
        findViewById<View>(R.id.btnObsCloseOut).setOnClickListener {
            startActivity(Intent(this, CloseoutPickerActivity::class.java))
        }
        // The Guided and Reports buttons and the filter chips are hidden on this screen.
        findViewById<View>(R.id.btnGuided).visibility = View.GONE
        findViewById<View>(R.id.btnReportsLib).visibility = View.GONE
        listOf(R.id.chipAll, R.id.chipOpen, R.id.chipClosed, R.id.chipOverdue)
            .forEach { findViewById<View>(it).visibility = View.GONE }
        // Make a new (empty) folder to fill with observations.
        findViewById<View>(R.id.btnObsCreateFolder).setOnClickListener { showCreateFolderDialog() }

        adapter = ObsAdapter()
        val lv = findViewById<ListView>(R.id.listObs)
        lv.adapter = adapter
        // getOrNull returns null for an out-of-range position, which falls to the empty else
        // branch.
        lv.setOnItemClickListener { _, _, pos, _ ->
            when (val row = rows.getOrNull(pos)) {
                is Row.Header -> { openFolderKey = row.group.key; refresh() }
                is Row.Back -> { openFolderKey = null; refresh() }
                is Row.Obs -> startActivity(
                    Intent(this, ObsDetailActivity::class.java).putExtra("obs_id", row.obs.id))
                else -> {}
            }
        }
        // Back rows return false, so the long press is not consumed and no haptic feedback is
        // given.
        lv.setOnItemLongClickListener { view, _, pos, _ ->
            when (val row = rows.getOrNull(pos)) {
                is Row.Header -> { view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); showFolderMenu(row.group); true }
                is Row.Obs -> { view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); showObsLongPressMenu(row.obs); true }
                else -> false
            }
        }

        findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            // Each edit trims the text and rebuilds the list at once; a query of only spaces
            // counts as empty.
            override fun afterTextChanged(s: Editable?) { query = s?.toString()?.trim().orEmpty(); refresh() }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, before: Int) {}
        })
    }

    override fun onResume() { super.onResume(); refresh() }

    /**
     * Options sheet opened by the arrow on a card. Labels and actions are added in pairs, so index
     * i of the chosen item runs actions[i]; conditional entries shift later indexes, which stays
     * correct because both lists shift together.
     */
    private fun showObsOptions(obs: Observation) {
        val labels = mutableListOf<String>(); val actions = mutableListOf<() -> Unit>()
        fun addCheckedItem(res: Int, action: () -> Unit) { labels += getString(res); actions += action }
        addCheckedItem(R.string.rec_edit) {
            startActivity(Intent(this, ObsEditActivity::class.java).putExtra("obs_id", obs.id))
        }
        // Close-out is left out for observations whose status is exactly "Closed".
        if (obs.status != "Closed") addCheckedItem(R.string.btn_close_out) {
            startActivity(Intent(this, CloseoutActivity::class.java).putExtra(CloseoutActivity.EXTRA_OBS_ID, obs.id))
        }
        addCheckedItem(R.string.btn_download) { ObsFolders.downloadObservation(this, App.store(this), obs) }
        // Moving is offered only when manual folders exist.
        if (App.store(this).obsFolders.isNotEmpty()) {
            addCheckedItem(R.string.obs_move_to_folder) { showMoveToFolderDialog(obs) }
        }
        addCheckedItem(R.string.delete) { confirmDeleteObservation(obs) }
        AlertDialog.Builder(this)
            .setTitle("#${obs.itemNo}  •  ${obs.element}")
            .setItems(labels.toTypedArray()) { _, i -> actions[i]() }
            .show()
    }

    private fun showFolderMenu(group: ObsFolders.Group) {
        // Day folders use keys prefixed "day:" and manual ones "manual:"; rename and delete of day
        // folders only show a toast.
        val isFixedDay = group.key.startsWith("day:")
        val isZipped = zippedFolderKeys().contains(group.key)
        val labels = mutableListOf<String>(); val actions = mutableListOf<() -> Unit>()
        fun addCheckedItem(res: Int, action: () -> Unit) { labels += getString(res); actions += action }
        addCheckedItem(R.string.btn_open) { openFolderKey = group.key; refresh() }
        addCheckedItem(R.string.uf_rename) {
            if (isFixedDay) Toast.makeText(this, R.string.obs_day_folder_auto, Toast.LENGTH_LONG).show()
            else showRenameFolderDialog(group)
        }
        addCheckedItem(R.string.delete) {
            if (isFixedDay) Toast.makeText(this, R.string.obs_day_folder_auto, Toast.LENGTH_LONG).show()
            else confirmDeleteFolder(group)
        }
        // Zip / Unzip is offered for any folder, day folders included.
        if (isZipped) addCheckedItem(R.string.obs_unzip) {
            // Unzip only removes the key from the zipped record and refreshes; nothing else is
            // touched here.
            saveZippedFolderKeys(zippedFolderKeys().toMutableSet().apply { remove(group.key) })
            Toast.makeText(this, getString(R.string.obs_unzipped, group.name), Toast.LENGTH_LONG).show()
            refresh()
        } else addCheckedItem(R.string.obs_make_zip) {
            // The key is recorded as zipped only when zipFolder reports success, so a failed zip
            // keeps offering Make Zip.
            if (ObsFolders.zipFolder(this, App.store(this), group)) {
                saveZippedFolderKeys(zippedFolderKeys().toMutableSet().apply { add(group.key) })
                refresh()
            }
        }
        AlertDialog.Builder(this)
            .setTitle(group.name)
            .setItems(labels.toTypedArray()) { _, i -> actions[i]() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // --- keys of zipped folders, kept one per line in zipped_folders.txt ---
    private fun zippedFolderKeys(): Set<String> =
        try { File(filesDir, "zipped_folders.txt").readLines().filter { it.isNotBlank() }.toSet() } catch (_: Throwable) { emptySet() }
    /**
     * Rewrites the whole file with one key per line; a write failure is ignored and the previous
     * file content stays.
     */
    private fun saveZippedFolderKeys(keys: Set<String>) {
        try { File(filesDir, "zipped_folders.txt").writeText(keys.joinToString("\n")) } catch (_: Throwable) { }
    }

    private fun showRenameFolderDialog(group: ObsFolders.Group) {
        // Manual folder ids are the key without the "manual:" prefix.
        val folderId = group.key.removePrefix("manual:")
        val input = EditText(this).apply {
            setText(group.name)
            setPadding(48, 24, 48, 24)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.uf_rename)
            .setView(input)
            .setPositiveButton(R.string.ok) { _, _ ->
                val name = input.text.toString().trim()
                // Returning from the lambda leaves the store unchanged; the dialog still closes,
                // so the user must reopen it to retry.
                if (name.isEmpty()) { Toast.makeText(this, R.string.obs_folder_name_required, Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                val store = App.store(this)
                // The folder being renamed is excluded from the check, so keeping the same name
                // passes and goes through to renameObsFolder. The comparison is exact and
                // case-sensitive.
                if (store.obsFolders.any { it.name == name && it.id != folderId }) {
                    Toast.makeText(this, R.string.obs_folder_name_taken, Toast.LENGTH_SHORT).show(); return@setPositiveButton
                }
                store.renameObsFolder(folderId, name); refresh()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun confirmDeleteFolder(group: ObsFolders.Group) {
        val folderId = group.key.removePrefix("manual:")
        AlertDialog.Builder(this)
            .setTitle(group.name)
            .setMessage(R.string.obs_folder_delete_body)
            .setPositiveButton(R.string.delete) { _, _ ->
                App.store(this).deleteObsFolder(folderId)
                // Leaves the folder view when the open folder was the one deleted, so the next
                // rebuild shows the folder list.
                if (openFolderKey == group.key) openFolderKey = null
                refresh()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * List long-press menu.
     * Single: Select, Select All, Move to Folder, Copy, Share, Download, Delete.
     * Bulk: same actions apply to all selected observations.
     */
    private fun showObsLongPressMenu(obs: Observation) {
        val labels = mutableListOf<String>(); val actions = mutableListOf<() -> Unit>()
        fun addCheckedItem(res: Int, action: () -> Unit) { labels += getString(res); actions += action }

        addCheckedItem(R.string.obs_select) {
            // add returns false when the id is already selected, so a second Select on the same
            // card deselects it.
            if (!selectedObsIds.add(obs.id)) selectedObsIds.remove(obs.id)
            adapter.notifyDataSetChanged()
        }
        addCheckedItem(R.string.obs_select_all) {
            // Takes only the observation rows now displayed: the open folder's items while a
            // folder is open, otherwise every item that passes search.
            selectedObsIds.addAll(rows.filterIsInstance<Row.Obs>().map { it.obs.id })
            adapter.notifyDataSetChanged()
        }
        addCheckedItem(R.string.obs_move_to_folder) { showMoveToFolderDialogForIds(targetIds(obs)) }
        addCheckedItem(R.string.obs_copy) {
            // The buffer is replaced, not extended. Redrawing lets the paste button appear on an
            // open manual folder header.
            copiedObsIds.clear(); copiedObsIds.addAll(targetIds(obs))
            Toast.makeText(this, getString(R.string.obs_copied, copiedObsIds.size), Toast.LENGTH_SHORT).show()
            adapter.notifyDataSetChanged()
        }
        addCheckedItem(R.string.btn_share) { shareObservations(targetIds(obs)) }
        addCheckedItem(R.string.btn_download) { downloadObservations(targetIds(obs)) }
        addCheckedItem(R.string.delete) { confirmDeleteObservations(targetIds(obs)) }

        AlertDialog.Builder(this)
            .setTitle("#${obs.itemNo}  •  ${obs.element}")
            .setItems(labels.toTypedArray()) { _, i -> actions[i]() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Example: with {a, b} selected, a long press on c gives [a, b], not c; with nothing selected
     * it gives [c].
     */
    private fun targetIds(obs: Observation): List<String> = if (selectedObsIds.isNotEmpty()) selectedObsIds.toList() else listOf(obs.id)

    /** Moves the given observations to the day folder or a manual folder. */
    private fun showMoveToFolderDialogForIds(ids: List<String>) {
        val store = App.store(this)
        val folders = store.obsFolders
        // "" means day folder, any other id is a manual folder.
        val labels = mutableListOf<String>().apply { add(getString(R.string.obs_day_folder)) }
        folders.forEach { labels += it.name }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.obs_move_to_folder))
            .setItems(labels.toTypedArray()) { _, choice ->
                val targetId = if (choice == 0) "" else folders[choice - 1].id
                val changed = ids.toSet()
                ids.forEach { store.moveObservationToFolder(it, targetId) }
                // Moved items leave the selection, so a later bulk action does not act on them
                // again.
                selectedObsIds.removeAll(changed)
                refresh()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Duplicates observations into folderId with fresh IDs; photos are copied forward. */
    private fun copyObservationsToFolder(ids: List<String>, folderId: String) {
        val store = App.store(this)
        val project = App.activeProject(this) ?: return
        var count = 0
        ids.forEach { oldId ->
            val original = store.observationsOf(project.id).firstOrNull { it.id == oldId } ?: return@forEach
            // The copy gets a random id, item number 0 and the target folder; all other fields
            // come from the data-class copy.
            val copy = original.copy(id = UUID.randomUUID().toString(), itemNo = 0, folderId = folderId)
            copy.photoRel = copyPhotoFile(store, original.photoRel, copy.id, isCloseout = false)
            // A blank or null closeout path stays null, so no closeout file is copied for it.
            copy.closeoutPhotoRel = original.closeoutPhotoRel?.takeIf { it.isNotBlank() }
                ?.let { copyPhotoFile(store, it, copy.id, isCloseout = true) }
            store.addObservation(copy); count++
        }
        // No toast when nothing was copied, but the list is still rebuilt.
        if (count > 0) Toast.makeText(this, getString(R.string.obs_pasted, count), Toast.LENGTH_LONG).show()
        refresh()
    }

    /** Copies one photo file and returns its new relative path, or "" when unavailable. */
    private fun copyPhotoFile(store: Store, rel: String, newId: String, isCloseout: Boolean): String {
        // Returns "" for a blank path, a missing source file, or any failure while copying, and
        // the copy then has no photo. Otherwise the file goes to photos/<newId>.jpg, or
        // photos/<newId>_close.jpg for a closeout photo, and overwrites any file already there.
        if (rel.isBlank()) return ""
        val src = store.photoFile(rel)
        if (!src.exists()) return ""
        val dstRel = "photos/$newId${if (isCloseout) "_close" else ""}.jpg"
        return try {
            val dst = store.photoFile(dstRel)
            dst.parentFile?.mkdirs()
            src.copyTo(dst, overwrite = true)
            dstRel
        } catch (_: Throwable) { "" }
    }

    /** Drop copied observations into a manual folder from the paste button. */
    private fun pasteBufferIntoFolder(group: ObsFolders.Group) {
        val folderId = group.key.removePrefix("manual:")
        if (copiedObsIds.isEmpty()) return
        val ids = copiedObsIds.toList()
        // The buffer is emptied before copying; on the next redraw, refresh() hides the paste
        // button.
        copiedObsIds.clear()
        copyObservationsToFolder(ids, folderId)
    }

    private fun shareObservations(ids: List<String>) {
        val store = App.store(this)
        val project = App.activeProject(this) ?: return
        val selected = store.observationsOf(project.id).filter { it.id in ids }
        if (selected.isEmpty()) return
        // A single observation goes straight to shareObservation; two or more are packed into one
        // zip and shared with one call.
        if (selected.size == 1) { ObsFolders.shareObservation(this, store, selected[0]); return }
        // Multiple selected -> build a temp zip with all and share once.
        val group = ObsFolders.Group("shared", "Shared", selected)
        val outDir = File(cacheDir, "reports").apply { mkdirs() }
        // A fixed name in the cache, so each multi-share writes to the same path.
        val zip = File(outDir, "Observations_shared.zip")
        // If building the zip throws, the method returns without sharing or telling the user.
        if (runCatching { ObsFolders.buildFolderZip(store, group, zip) }.isFailure) return
        ReportActions.shareGeneric(this, zip)
    }

    private fun downloadObservations(ids: List<String>) {
        val store = App.store(this)
        val project = App.activeProject(this) ?: return
        // Each matching observation is downloaded separately, in the store's order and not the
        // order of ids.
        store.observationsOf(project.id).filter { it.id in ids }.forEach { ObsFolders.downloadObservation(this, store, it) }
    }

    /** Bulk deletion from the menu. */
    private fun confirmDeleteObservations(ids: List<String>) {
        if (ids.isEmpty()) return
        val store = App.store(this)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.obs_delete_title))
            .setMessage(getString(R.string.obs_delete_body))
            .setPositiveButton(R.string.delete) { _, _ ->
                val projectId = App.activeProject(this)?.id ?: ""
                val removed = ids.toSet()
                ids.forEach { id ->
                    val obs = store.observationsOf(projectId).firstOrNull { it.id == id } ?: return@forEach
                    // The false and true flags select the observation photo mirror and the
                    // closeout photo mirror, as in the single delete below.
                    PhotoMirror.remove(this, obs, false)
                    PhotoMirror.remove(this, obs, true)
                    store.deleteObservation(obs.id)
                }
                selectedObsIds.removeAll(removed)
                // Sync is started once after the whole batch, not once per item.
                SyncService.kick(this)
                Toast.makeText(this, R.string.obs_deleted, Toast.LENGTH_SHORT).show()
                refresh()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Deletes one observation after confirmation, together with its mirrored photos. */
    private fun confirmDeleteObservation(obs: Observation) {
        AlertDialog.Builder(this)
            .setTitle(R.string.obs_delete_title)
            .setMessage(R.string.obs_delete_body)
            .setPositiveButton(R.string.delete) { _, _ ->
                val store = App.store(this)
                // Remove both the observation and the closeout photo mirrors.
                PhotoMirror.remove(this, obs, false)
                // Both mirrors are removed before the record is deleted, while obs still carries
                // its photo paths.
                PhotoMirror.remove(this, obs, true)
                store.deleteObservation(obs.id)
                SyncService.kick(this)
                Toast.makeText(this, R.string.obs_deleted, Toast.LENGTH_SHORT).show()
                refresh()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Dialog for creating an empty manual folder for later filling. */
    private fun showCreateFolderDialog() {
        val input = EditText(this).apply {
            hint = getString(R.string.obs_folder_name_hint)
            setPadding(48, 24, 48, 24)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.obs_create_folder)
            .setView(input)
            .setPositiveButton(R.string.ok) { _, _ ->
                val name = input.text.toString().trim()
                if (name.isEmpty()) { Toast.makeText(this, R.string.obs_folder_name_required, Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                // Duplicate check is exact and case-sensitive; "A" and "a" can coexist.
                if (App.store(this).obsFolders.any { it.name == name }) { Toast.makeText(this, R.string.obs_folder_name_taken, Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                App.store(this).createObsFolder(name)
                Toast.makeText(this, R.string.obs_folder_created, Toast.LENGTH_SHORT).show()
                refresh()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Reassigns one observation to another observation folder or the day folder. */
    private fun showMoveToFolderDialog(obs: Observation) {
        val store = App.store(this)
        val folders = store.obsFolders
        // "" means day folder, any other id is a manual folder.
        val labels = mutableListOf<String>().apply { add(getString(R.string.obs_day_folder)) }
        folders.forEach { labels += it.name }
        AlertDialog.Builder(this)
            .setTitle(R.string.obs_move_to_folder)
            .setItems(labels.toTypedArray()) { _, choice ->
                val targetId = if (choice == 0) "" else folders[choice - 1].id
                store.moveObservationToFolder(obs.id, targetId)
                refresh()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Rebuilds visible folder/observation rows after filters or mutations change. */
    private fun refresh() {
        // Without an active project, the screen closes after a toast, and nothing below runs.
        val project = App.activeProject(this)
        if (project == null) {
            Toast.makeText(this, R.string.create_project_first, Toast.LENGTH_LONG).show()
            finish(); return
        }
        val today = Dates.today()
        val store = App.store(this)
        // Ensure the WhatsApp Observation default folder exists.
        if (store.obsFolders.none { it.name == "WhatsApp Observation" }) {
            // Checked on every refresh, so if this folder is deleted or renamed it is created
            // again on the next rebuild.
            store.createObsFolder("WhatsApp Observation")
        }
        var all = App.store(this).observationsOf(project.id)
        all = when (filter) {
            Filter.ALL -> all
            Filter.OPEN -> all.filter { it.status == "Open" }
            Filter.CLOSED -> all.filter { it.status == "Closed" }
            Filter.OVERDUE -> all.filter { it.isOverdue(today) }
        }
        // Matching ignores case: text, element and responsible match by substring, while the item
        // number must equal the whole query, so "12" finds item 12 but not item 120.
        if (query.isNotEmpty()) {
            val q = query.lowercase()
            all = all.filter {
                it.observationText.lowercase().contains(q) ||
                it.element.lowercase().contains(q) ||
                it.responsible.lowercase().contains(q) ||
                it.itemNo.toString() == q
            }
        }
        shown = all
        // Drops selections hidden by the current search, so bulk actions never act on observations
        // that are not visible.
        selectedObsIds.retainAll(all.map { it.id }.toSet())

        val groups = ObsFolders.group(all, store.obsFolders)
        // Reset navigation when the active filter removed the open observation folder.
        if (openFolderKey != null && groups.none { it.key == openFolderKey }) openFolderKey = null
        rows = if (openFolderKey == null) {
            // Example: folders with 2 and 1 matching observations give five rows, Header, Obs,
            // Obs, Header, Obs.
            groups.flatMap { g -> listOf<Row>(Row.Header(g)) + g.observations.map { Row.Obs(it) } }
        } else {
            val g = groups.first { it.key == openFolderKey }
            listOf<Row>(Row.Back, Row.Header(g)) + g.observations.map { Row.Obs(it) }
        }
        adapter.notifyDataSetChanged()
        // The empty label depends on matching observations, not on rows, so empty folders alone
        // still show it.
        findViewById<TextView>(R.id.tvEmpty).visibility =
            if (all.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Persist a photo batch as fresh observations inside the chosen folder. */
    private fun importPhotosIntoFolder(key: String, uris: List<Uri>) {
        val project = App.activeProject(this) ?: return
        val store = App.store(this)
        // Groups are rebuilt from all of the project's observations, ignoring search, so the
        // target folder is found even when filtering hides it; if it no longer exists the batch is
        // dropped.
        val group = ObsFolders.group(store.observationsOf(project.id), store.obsFolders)
            .firstOrNull { it.key == key } ?: return
        var added = 0
        uris.forEach { uri ->
            val bytes = try { contentResolver.openInputStream(uri)?.use { it.readBytes() } } catch (_: Throwable) { null } ?: return@forEach
            val obs = Observation(projectId = project.id, createdAt = createdAtFor(group),
                folderId = if (group.key.startsWith("manual:")) group.key.removePrefix("manual:") else "")
            val staged = File(cacheDir, "import_${obs.id}.jpg")
            // The bytes are staged in the cache first and passed to stagePhoto for the final file;
            // any exception counts as failure.
            val ok = try { staged.writeBytes(bytes); PhotoUtil.stagePhoto(staged, store.photoFile("photos/${obs.id}.jpg"), false) } catch (_: Throwable) { false }
            // The staged file is deleted whether or not staging worked.
            runCatching { staged.delete() }
            // An observation is stored only when its photo was written, so a failed photo never
            // leaves an observation without a picture.
            if (ok) { obs.photoRel = "photos/${obs.id}.jpg"; store.addObservation(obs); added++ }
        }
        refresh()
        Toast.makeText(
            this,
            if (added > 0) getString(R.string.obs_photos_added, added, group.name) else getString(R.string.obs_add_photos_failed),
            Toast.LENGTH_LONG
        ).show()
    }

    /** Creation time for an imported photo: now for manual folders, otherwise the folder's day. */
    private fun createdAtFor(group: ObsFolders.Group): Long =
        if (group.key.startsWith("manual:")) System.currentTimeMillis()
        else runCatching {
            // A "day:" key is parsed as yyyy-MM-dd at local midnight; a parse error or null result
            // falls back to the current time.
            val ymd = group.key.removePrefix("day:")
            SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(ymd)?.time
        }.getOrNull() ?: System.currentTimeMillis()

    // --- light tint of a status colour, used as the pill background ---
    private fun statusTint(color: Int): Int {
        // Moves each channel 86% of the way to 255 and truncates; channel 0 becomes 219, 100
        // becomes 233, and 255 stays 255.
        val k = 0.86f
        fun c(v: Int) = v + ((255 - v) * k).toInt()
        return Color.argb(255, c(Color.red(color)), c(Color.green(color)), c(Color.blue(color)))
    }

    private inner class ObsAdapter : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(pos: Int) = rows[pos]
        override fun getItemId(pos: Int) = pos.toLong()
        /**
         * Three types match the three values of getItemViewType, so a recycled convertView always
         * has the layout for its own row kind.
         */
        override fun getViewTypeCount() = 3
        override fun getItemViewType(pos: Int) = when (rows[pos]) {
            is Row.Back -> 0
            is Row.Header -> 1
            is Row.Obs -> 2
        }

        override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
            val row = rows[pos]
            // The back row has no bound data, so a recycled view is returned unchanged.
            if (row is Row.Back) return convertView
                ?: layoutInflater.inflate(R.layout.item_folder_back, parent, false)

            if (row is Row.Header) {
                val v = convertView ?: layoutInflater.inflate(R.layout.item_folder_header, parent, false)
                v.findViewById<TextView>(R.id.tvFolderName).text = row.group.name
                v.findViewById<TextView>(R.id.tvFolderCount).text =
                    getString(R.string.obs_folder_count, row.group.observations.size)
                val add = v.findViewById<View>(R.id.btnFolderAddPhotos)
                // The add-photos button shows only on the header of the open folder. Its listener
                // is cleared otherwise because recycled views keep their old listeners.
                if (openFolderKey == row.group.key) {
                    add.visibility = View.VISIBLE
                    // The target key is stored before launch and read by folderPhotoPicker. A
                    // launch that throws is swallowed, and the key stays set until the next
                    // result.
                    add.setOnClickListener { pendingFolderKey = row.group.key
                        runCatching { folderPhotoPicker.launch("image/*") } }
                } else { add.visibility = View.GONE; add.setOnClickListener(null) }
                val paste = v.findViewById<View>(R.id.btnFolderPaste)
                val isManual = row.group.key.startsWith("manual:")
                // Paste needs three things: the folder is open, it is a manual folder, and the
                // copy buffer has ids.
                if (openFolderKey == row.group.key && isManual && copiedObsIds.isNotEmpty()) {
                    paste.visibility = View.VISIBLE
                    paste.setOnClickListener { pasteBufferIntoFolder(row.group) }
                } else { paste.visibility = View.GONE; paste.setOnClickListener(null) }
                // Long-press anywhere on the header opens the folder menu.
                val lp = View.OnLongClickListener { view -> view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); showFolderMenu(row.group); true }
                // The same listener goes on the buttons too, because clickable child views take
                // the long press before the header sees it.
                v.setOnLongClickListener(lp); add.setOnLongClickListener(lp); paste.setOnLongClickListener(lp)
                return v
            }

            val obs = (row as Row.Obs).obs
            val v = convertView ?: layoutInflater.inflate(R.layout.item_observation, parent, false)
            // Each card's background is set every time, so recycled views lose an earlier item's
            // highlight.
            v.setBackgroundColor(if (selectedObsIds.contains(obs.id)) Color.parseColor("#E8F5E9") else Color.TRANSPARENT)
            val store = App.store(this@ObsListActivity)

            v.findViewById<TextView>(R.id.tvTitle).text = "#${obs.itemNo}  •  ${obs.element}"
            v.findViewById<TextView>(R.id.tvText).text = obs.observationText

            val meta = buildString {
                // The meta line reads day, then responsible, risk and due date, separated by
                // bullets; responsible and due date are skipped when blank.
                append(Dates.dayOf(obs.createdAt))
                if (obs.responsible.isNotBlank()) append("  •  ${obs.responsible}")
                append("  •  ${obs.risk}")
                if (obs.targetDate.isNotBlank()) append("  •  ${getString(R.string.meta_due, obs.targetDate)}")
            }
            v.findViewById<TextView>(R.id.tvMeta).text = meta

            // Colored status pill on a rounded, lightly tinted background.
            val status = v.findViewById<TextView>(R.id.tvStatus)
            val overdue = obs.isOverdue(Dates.today())
            // Overdue is checked first, so an observation that is both closed and overdue shows
            // the overdue pill.
            status.text = when {
                overdue -> getString(R.string.pill_overdue)
                obs.status == "Closed" -> getString(R.string.pill_closed)
                else -> getString(R.string.pill_open)
            }
            val fg = when {
                overdue -> Color.parseColor("#B3261E")
                obs.status == "Closed" -> Color.parseColor("#1E7A34")
                else -> Color.parseColor("#00263E")
            }
            status.setTextColor(fg)
            // The pill background is the same hue as the text, lightened by statusTint, with a
            // corner radius of 8.
            status.background = ThemeManager.rounded(this@ObsListActivity, statusTint(fg), 8)

            // The arrow opens the option sheet.
            v.findViewById<TextView>(R.id.tvObsArrow).setOnClickListener { showObsOptions(obs) }

            // Thumbnail is drawn unclipped; tapping it opens the full photo.
            val thumb = v.findViewById<ImageView>(R.id.ivThumb)
            thumb.clipToOutline = false
            thumb.outlineProvider = null
            // The file is resolved even for an empty path, but it is used only when the path is
            // non-empty and the file exists.
            val f = store.photoFile(obs.photoRel)
            if (obs.photoRel.isNotEmpty() && f.exists()) {
                thumb.setImageBitmap(PhotoUtil.thumb(f))
                thumb.setOnClickListener {
                    PhotoViewActivity.open(
                        this@ObsListActivity, f, "RalteRel_item${obs.itemNo}_before.jpg",
                        "Item #${obs.itemNo} — ${getString(R.string.detail_photo_label)}")
                }
            } else { thumb.setImageBitmap(null); thumb.setOnClickListener(null) }
            // Without a photo the image and click listener are cleared, so a recycled card shows
            // no stale thumbnail.
            return v
        }
    }
}
