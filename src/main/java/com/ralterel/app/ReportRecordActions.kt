package com.ralterel.app

import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import android.widget.Toast
import java.io.File

/**
 * The per-record and per-folder actions shared by the reports library and the Document Vault: open, open-with,
 * convert / save-as, edit, share, email, download, rename, delete, move-to-folder, and folder rename/colour/delete.
 */
object ReportRecordActions {

    /** Display name — the user's title, falling back to the filename. */
    fun displayName(r: GeneratedReport): String = r.title.ifBlank { r.fileName }

    /**
     * The label of the folder a record is shown under: a built-in category folder, the library's own home when
     * the record has no folder, a user folder's name, or the record's stored folder name.
     */
    fun folderLabel(act: BaseActivity, store: Store, r: GeneratedReport): String {
        // An empty id means the record has no folder; it is labelled with its library's home,
        // Vault for DOCUMENT and reports otherwise.
        return when (val id = ReportFolders.effectiveFolderId(r)) {
            "" -> act.getString(
                if (StudioLibraries.libraryOf(r) == "DOCUMENT") R.string.studio_vault_title
                else R.string.studio_report_title
            )
            "WEEKLY_HSE" -> act.getString(R.string.folder_weekly_hse)
            "SAFETY_OBS" -> act.getString(R.string.folder_safety_obs)
            "SCORECARD" -> act.getString(R.string.folder_scorecard)
            "MONTHLY_STATS" -> act.getString(R.string.folder_monthly_stats)
            "LEADERSHIP" -> act.getString(R.string.folder_leadership)
            else -> store.reportFolderDef(id)?.name ?: r.folderName.ifBlank { "My Reports" }
        }
    }

    /** The long-press / ⋮ menu — the full per-record action set. */
    fun showMenu(
        act: BaseActivity, store: Store, r: GeneratedReport, onChanged: () -> Unit,
        onSelect: (() -> Unit)? = null
    ) {
        // labels and keys are built side by side and the dialog's `which` indexes keys, so every
        // add must push to both lists in the same order; conditional entries shift later
        // positions.
        val labels = mutableListOf<String>()
        val keys = mutableListOf<String>()
        // "Select" enters the screen's select mode; only offered when the screen supports it.
        if (onSelect != null) { labels.add(act.getString(R.string.sel_select)); keys.add("select") }
        labels.add(act.getString(R.string.rec_edit)); keys.add("edit")
        labels.add(act.getString(R.string.uf_rename)); keys.add("rename")
        // Convert is offered only when the record has at least one target format.
        if (OutputChoices.convertTargets(r).isNotEmpty()) { labels.add(act.getString(R.string.uf_convert)); keys.add("convert") }
        labels.add(act.getString(R.string.rec_email)); keys.add("email")
        labels.add(act.getString(R.string.rec_open_with)); keys.add("openwith")
        labels.add(act.getString(R.string.rec_reset_default)); keys.add("openreset")
        labels.add(act.getString(R.string.btn_download)); keys.add("download")
        labels.add(act.getString(R.string.btn_share)); keys.add("share")
        // PDF editing is offered only for names ending in .pdf, compared case-insensitively.
        if (r.fileName.endsWith(".pdf", true)) { labels.add(act.getString(R.string.rec_edit_pdf)); keys.add("pdfedit") }
        labels.add(act.getString(R.string.uf_move_to_folder)); keys.add("move")
        labels.add(act.getString(R.string.delete)); keys.add("delete")
        AlertDialog.Builder(act).setTitle(displayName(r))
            .setItems(labels.toTypedArray()) { _, which ->
                when (keys[which]) {
                    "download" -> withFile(act, store, r) { f ->
                        val ok = ReportActions.download(act, f, f.name)
                        Toast.makeText(act, if (ok) act.getString(R.string.downloaded_ok, f.name)
                            else act.getString(R.string.download_failed, ""), Toast.LENGTH_LONG).show()
                    }
                    "edit" -> edit(act, store, r, onChanged)
                    "rename" -> rename(act, store, r, onChanged)
                    "convert" -> ConvertUi.showConvertDialog(act, store, r) { onChanged() }
                    "openwith" -> withFile(act, store, r) { f -> ReturnToFolder.noteOpened(act, r); ReportActions.openWith(act, f) }
                    "openreset" -> withFile(act, store, r) { f -> ReportActions.resetDefault(act, f) }
                    "share" -> withFile(act, store, r) { f -> ReportActions.shareGeneric(act, f) }
                    "email" -> {
                        // Email checks the file itself rather than via withFile. A record whose
                        // project is not found sends an empty project name.
                        val file = store.reportFile(r)
                        if (file.exists()) ReportActions.shareEmail(act, file, store.project(r.projectId)?.name ?: "")
                        else Toast.makeText(act, act.getString(R.string.report_failed, "file missing"), Toast.LENGTH_LONG).show()
                    }
                    "move" -> move(act, store, r, onChanged)
                    "pdfedit" -> store.reportFile(r).takeIf { it.exists() }?.let {
                        // The folder is passed along so the editor knows where the record lives.
                        act.startActivity(Intent(act, PdfEditorActivity::class.java)
                            .putExtra("pdf_file_path", it.absolutePath)
                            .putExtra("pdf_folder_id", r.folderId))
                    }
                    "delete" -> delete(act, store, r, onChanged)
                    "select" -> onSelect?.invoke()
                }
            }.setNegativeButton(R.string.cancel, null).show()
    }

    /** A fixed-order options dialog for a record: Download / Edit / Delete / Share / Email / Rename / Save as. */
    fun showOptions(act: BaseActivity, store: Store, r: GeneratedReport, onChanged: () -> Unit) {
        // Each position in this array is matched by index in the when below (0 = Download … 6 =
        // Save as), so reordering or inserting a label means renumbering those branches too.
        val ss = arrayOf(act.getString(R.string.btn_download), act.getString(R.string.rec_edit), act.getString(R.string.delete),
            act.getString(R.string.btn_share), act.getString(R.string.rec_email), act.getString(R.string.uf_rename),
            act.getString(R.string.rec_save_format))
        AlertDialog.Builder(act).setTitle(displayName(r)).setItems(ss) { _, which ->
            when (which) {
                0 -> withFile(act, store, r) { f ->
                    val ok = ReportActions.download(act, f, f.name)
                    Toast.makeText(act, if (ok) act.getString(R.string.downloaded_ok, f.name) else act.getString(R.string.download_failed, ""), Toast.LENGTH_LONG).show()
                }
                1 -> edit(act, store, r, onChanged)
                2 -> delete(act, store, r, onChanged)
                3 -> withFile(act, store, r) { ReportActions.shareGeneric(act, it) }
                4 -> withFile(act, store, r) { ReportActions.shareEmail(act, it, store.project(r.projectId)?.name.orEmpty()) }
                5 -> rename(act, store, r, onChanged)
                6 -> ConvertUi.showSaveAsDialog(act, store, r) { onChanged() }
            }
        }.setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Open a record. The file is staged under the cache's `reports/open` dir with a unique stage name, after
     * pruning stages older than a week; if staging fails the live file is opened instead.
     */
    fun openRecord(act: BaseActivity, store: Store, r: GeneratedReport) = withFile(act, store, r) { src ->
        ReturnToFolder.noteOpened(act, r)
        val openDir = File(act.cacheDir, "reports/open")
        // 604_800_000 ms is 7 × 24 × 3600 × 1000, one week. Pruning runs before staging, so it
        // never removes the copy about to be opened.
        ReportFiles.pruneStaged(openDir, System.currentTimeMillis(), 604_800_000L)
        // The stage name uses the current time plus a random value in 0..999999 inclusive, so two
        // opens within the same millisecond still get distinct copies.
        val staged = ReportFiles.stageForOpen(
            src, openDir,
            System.currentTimeMillis(), (0..999999).random())
        // A null from staging falls back to opening the live file rather than failing the open.
        ReportActions.open(act, staged ?: src)
    }

    /** Run [block] against the record's file, or toast that the file is missing. */
    private fun withFile(act: BaseActivity, store: Store, r: GeneratedReport, block: (File) -> Unit) {
        // The block runs only when the file exists on disk; otherwise only the toast is shown.
        store.reportFile(r).takeIf { it.exists() }?.let(block)
            ?: Toast.makeText(act, act.getString(R.string.report_failed, "file missing"), Toast.LENGTH_LONG).show()
    }

    /** Route a record to the screen that can edit it, as decided by [ReportEdit.planFor]. */
    fun edit(act: BaseActivity, store: Store, r: GeneratedReport, onChanged: () -> Unit) {
        // Plans other than the three handled here do nothing.
        when (ReportEdit.planFor(r)) {
            ReportEdit.Plan.CONTENT_EDIT -> act.startActivity(Intent(act, DocEditActivity::class.java)
                .putExtra("docedit_report_id", r.id))
            ReportEdit.Plan.RECREATE -> act.startActivity(Intent(act, StudioFormActivity::class.java)
                .putExtra("form_studio", "report")
                .putExtra("form_category_id", ReportCatalog.idForSummary(r.reportType))
                .putExtra("form_edit_record_id", r.id))
            // The details modal explains why editing is unavailable and offers Rename instead.
            ReportEdit.Plan.DETAILS_ONLY -> details(act, store, r, onChanged)   // shows the reason it can't be edited
            else -> Unit
        }
    }

    /**
     * The details modal for a record that can't be edited: its name, folder, date and the reason from
     * [ReportEdit.reasonResFor], with a Rename shortcut.
     */
    fun details(act: BaseActivity, store: Store, r: GeneratedReport, onChanged: () -> Unit) {
        // A reason id of 0 means there is no reason; it is never passed to getString, and the
        // blank string keeps the reason paragraph out of the body.
        val reason = ReportEdit.reasonResFor(r).let { if (it == 0) "" else act.getString(it) }
        val body = buildString {
            append(displayName(r)).append("\n")
            append(act.getString(R.string.lib_in_folder, folderLabel(act, store, r)))
            append("\n").append(Dates.stampOf(r.generatedAt))
            if (reason.isNotBlank()) append("\n\n").append(reason)
        }
        AlertDialog.Builder(act).setTitle(R.string.rec_edit).setMessage(body)
            .setPositiveButton(R.string.uf_rename) { _, _ -> rename(act, store, r, onChanged) }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /** Rename the record; a blank name is refused, and the store may refuse a name that is taken. */
    fun rename(act: BaseActivity, store: Store, r: GeneratedReport, onChanged: () -> Unit) {
        val field = EditText(act).apply {
            setText(displayName(r)); hint = act.getString(R.string.rec_name_hint)
            setSelection(text.length)                      // caret at end so the user can just extend the name
        }
        AlertDialog.Builder(act).setTitle(R.string.rec_rename_title).setView(field)
            .setPositiveButton(R.string.uf_rename) { _, _ ->
                val t = field.text.toString().trim()
                // The blank check runs first so an empty name never reaches the store; a false
                // from renameReport is reported as a taken name.
                when {
                    t.isBlank() -> Toast.makeText(act, R.string.rec_rename_blank, Toast.LENGTH_LONG).show()
                    store.renameReport(r.id, t) -> {
                        Toast.makeText(act, act.getString(R.string.rec_renamed, t), Toast.LENGTH_SHORT).show()
                        onChanged()
                    }
                    else -> Toast.makeText(act, R.string.rec_rename_taken, Toast.LENGTH_LONG).show()
                }
            }.setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * MOVE the record to another folder in the **same library**: the destinations are narrowed to the record's
     * library; if there are none, say so rather than show an empty dialog.
     */
    fun move(act: BaseActivity, store: Store, r: GeneratedReport, onChanged: () -> Unit) {
        // A record with no library is treated as a report.
        val library = StudioLibraries.libraryOf(r) ?: "REPORT"
        val folders = VaultImport.moveDestinations(store.userFolders(library), library)
        // With no destinations the dialog is skipped entirely and the method returns after the
        // toast.
        if (folders.isEmpty()) {
            Toast.makeText(act, R.string.rec_move_no_folder, Toast.LENGTH_LONG).show(); return
        }
        AlertDialog.Builder(act).setTitle(R.string.uf_move_to_folder)
            .setItems(folders.map { it.name }.toTypedArray()) { _, idx ->
                store.moveReportToFolder(r.id, folders[idx].id)
                onChanged()
            }.setNegativeButton(R.string.cancel, null).show()
    }

    /** Delete a record after confirmation. */
    fun delete(act: BaseActivity, store: Store, r: GeneratedReport, onChanged: () -> Unit) {
        AlertDialog.Builder(act).setTitle(R.string.rec_delete_title)
            .setMessage(act.getString(R.string.rec_delete_body, displayName(r)))
            .setPositiveButton(R.string.delete) { _, _ ->
                store.deleteReport(r.id)
                Toast.makeText(act, R.string.rec_deleted, Toast.LENGTH_SHORT).show()
                onChanged()
            }.setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Delete every selected record. One confirmation for the whole batch, then the records are bulk-deleted
     * via [LibrarySelect].
     */
    fun deleteBatch(act: BaseActivity, store: Store, records: List<GeneratedReport>, onChanged: () -> Unit) {
        // An empty selection shows no dialog and deletes nothing.
        if (records.isEmpty()) return
        AlertDialog.Builder(act).setTitle(R.string.rec_delete_title)
            .setMessage(act.getString(R.string.sel_delete_body, records.size))
            .setPositiveButton(R.string.delete) { _, _ ->
                val removed = LibrarySelect.deleteSelected(store, records.map { it.id }.toSet())
                Toast.makeText(act, act.getString(R.string.sel_deleted, removed), Toast.LENGTH_SHORT).show()
                onChanged()
            }.setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Long-press / ⋮ on a user folder — **Change colour** (the shared circle picker, keyed `folder:<id>`),
     * **Rename**, **Delete**. The two pinned built-ins (`my-reports`, `my-documents`) get no **Delete** entry.
     */
    fun folderMenu(act: BaseActivity, store: Store, def: ReportFolderDef, onChanged: () -> Unit) {
        // The two pinned built-ins can be renamed and recoloured but are never offered for
        // deletion.
        val deletable = def.id != "my-reports" && def.id != "my-documents"
        val labels = mutableListOf(act.getString(R.string.change_colour), act.getString(R.string.uf_rename))
        val keys = mutableListOf("colour", "rename")
        if (deletable) { labels.add(act.getString(R.string.uf_delete_folder)); keys.add("delete") }
        AlertDialog.Builder(act).setTitle(def.name)
            .setItems(labels.toTypedArray()) { _, which ->
                when (keys[which]) {
                    "colour" -> CircleUi.showPicker(act, "folder:" + def.id) { onChanged() }
                    "rename" -> {
                        val input = EditText(act).apply { setText(def.name); hint = act.getString(R.string.uf_folder_name_hint) }
                        AlertDialog.Builder(act).setTitle(R.string.uf_rename).setView(input)
                            .setPositiveButton(R.string.uf_rename) { _, _ ->
                                val n = input.text.toString().trim()
                                // A blank folder name is ignored with no message and the folder
                                // keeps its old name.
                                if (n.isNotBlank()) { store.renameReportFolder(def.id, n); onChanged() }
                            }.setNegativeButton(R.string.cancel, null).show()
                    }
                    "delete" -> AlertDialog.Builder(act).setTitle(R.string.uf_delete_folder)
                        .setMessage(act.getString(
                            if (def.library == "DOCUMENT") R.string.uf_delete_folder_body_vault
                            else R.string.uf_delete_folder_body, def.name
                        ))
                        .setPositiveButton(R.string.delete) { _, _ -> store.deleteReportFolder(def.id); onChanged() }
                        .setNegativeButton(R.string.cancel, null).show()
                }
            }.setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Create a user folder in [library], then offer an optional colour. [onCreated] receives the new folder
     * whether or not a colour was picked.
     */
    fun createFolder(
        act: BaseActivity, store: Store, library: String = "REPORT",
        onCreated: (ReportFolderDef) -> Unit
    ) {
        val input = EditText(act).apply { hint = act.getString(R.string.uf_folder_name_hint) }
        AlertDialog.Builder(act).setTitle(R.string.uf_create_folder).setView(input)
            .setPositiveButton(R.string.uf_create_folder) { _, _ ->
                val n = input.text.toString().trim()
                // A blank name closes the dialog without creating a folder or opening the colour
                // picker.
                if (n.isNotBlank()) {
                    // The first entry keeps the default colour; the rest map onto FolderColors.PALETTE.
                    val colourChoices = arrayOf(act.getString(R.string.circle_default_colour)) +
                        CircleUi.COLOR_NAMES.toTypedArray()
                    AlertDialog.Builder(act).setTitle(R.string.circle_color_title)
                        .setItems(colourChoices) { _, which ->
                            val def = store.createReportFolder(n, library)
                            // Entry 0 is "default", so the palette is offset by one: which = 3
                            // picks PALETTE[2]. COLOR_NAMES and PALETTE must stay the same length
                            // and order.
                            if (which > 0) CircleUi.setColor(act, "folder:" + def.id, FolderColors.PALETTE[which - 1])
                            onCreated(def)
                        }
                        .setNegativeButton(R.string.cancel) { _, _ -> onCreated(store.createReportFolder(n, library)) }
                        .show()
                }
            }.setNegativeButton(R.string.cancel, null).show()
    }
}
